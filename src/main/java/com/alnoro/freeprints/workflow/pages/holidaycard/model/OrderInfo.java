/*
 * Models the order-verification response as a Gson-mapped object graph: convertResponseToOrderInfo
 * parses the whole JSON into OrderInfo with its prices, promos, items with photo and text edit
 * info, and shipping methods. Gson fills the private fields by reflection using their exact names,
 * so JSON keys must match names such as subtotalorg or shippingMethods, and the getters and
 * setters play no part in parsing. After parsing, the method pushes values into the
 * HolidayCardCart singleton: the original subtotal and, for the first item only, the server item
 * id of the matching cart card. Every nested class is Serializable, so a parsed OrderInfo can be
 * serialized as a whole.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.model;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class OrderInfo implements Serializable {
    private static final long serialVersionUID = 87891223343191L;

    /**
     * Each field name is the JSON key Gson reads; a missing key leaves objects and lists null and
     * primitives at 0 or false.
     */
    private PricesEntity prices;
    private boolean result;
    /**
     * An int, so a JSON value with a fraction or outside int range makes fromJson throw.
     */
    private int ts;
    private List<ItemsEntity> items;
    /**
     * Filled from the key shippingMethods, although its accessors are named
     * getShippingMethodEntities and setShippingMethodEntities.
     */
    private List<ShippingMethodEntity> shippingMethods;

    /**
     * Requires a non-null response that contains a prices object: jsonObject and getPrices() are
     * dereferenced without checks, so either one being null throws NullPointerException. If
     * fromJson throws on mistyped JSON, the cart is left unchanged.
     */
    public static OrderInfo convertResponseToOrderInfo(JSONObject jsonObject) {
        Gson gson = new Gson();
        OrderInfo orderVerify = gson.fromJson(jsonObject.toString(), OrderInfo.class);
        // The cart keeps this value even when the item lookup below finds nothing.
        HolidayCardCart.getInstance().setSubTotalOrg(orderVerify.getPrices().getSubtotalorg());
        if (orderVerify.items != null && orderVerify.items.size() > 0) {
            // Only the first item is matched against the cart; later items are not looked at here.
            OrderInfo.ItemsEntity orderItem = orderVerify.items.get(0);
            if (orderItem != null) {
                // Both ids must be non-empty; otherwise no cart card is changed.
                if (!TextUtils.isEmpty(orderItem.design_id) && !TextUtils.isEmpty(orderItem.item_id)) {
                    // The cart is searched by template id using the server's design_id; a null
                    // result means no card matched, and nothing is updated.
                    HolidayCardCart.CardItem mCardItem = HolidayCardCart.getInstance().getItemByTemplateID(orderItem.design_id);
                    if (mCardItem != null) {
                        mCardItem.setInternalItemId(orderItem.item_id);
                    }
                }
            }

        }
        return orderVerify;
    }

    /**
     * Returns the list Gson built, not a copy, so changes made through it change this OrderInfo.
     */
    public List<ItemsEntity> getItems() {
        return items;
    }

    public void setItems(List<ItemsEntity> items) {
        this.items = items;
    }

    public PricesEntity getPrices() {
        return prices;
    }

    public void setPrices(PricesEntity prices) {
        this.prices = prices;
    }

    public List<ShippingMethodEntity> getShippingMethodEntities() {
        return shippingMethods;
    }

    public void setShippingMethodEntities(List<ShippingMethodEntity> shippingMethods) {
        this.shippingMethods = shippingMethods;
    }

    public int getTs() {
        return ts;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * Price breakdown; Gson reads its int fields, such as discount and shipping_discount, only
     * from whole-number JSON values, so a value like 2.5 makes fromJson throw.
     */
    public static class PricesEntity implements Serializable{
        private static final long serialVersionUID = 4995776625L;

        /**
         * Read by convertResponseToOrderInfo and copied into the cart; stays 0.0 when the key is
         * absent.
         */
        private double subtotalorg;
        private double subtotal;
        private int tax_exempt;
        private double shipping_amt;
        private double total;
        private double sales_tax_rate;
        private int shipping_discount;
        private int extra_shipping;
        private int tax_api;
        private double total_without_tax;
        private int is_limits_exceeded;
        private String overlay_url;
        private double sales_tax;
        private String county;
        private int discount;

        public List<PromoInfoEntity> getPromo_info() {
            return promo_info;
        }

        public void setPromo_info(List<PromoInfoEntity> promo_info) {
            this.promo_info = promo_info;
        }

        /**
         * Declared after its accessors, which Gson ignores; it maps this list from the promo_info
         * key inside prices.
         */
        private List<PromoInfoEntity> promo_info;

        public double getSubtotalorg() {
            return subtotalorg;
        }

        public void setSubtotalorg(double subtotalorg) {
            this.subtotalorg = subtotalorg;
        }

        public double getSubtotal() {
            return subtotal;
        }

        public void setSubtotal(double subtotal) {
            this.subtotal = subtotal;
        }

        public int getTax_exempt() {
            return tax_exempt;
        }

        public void setTax_exempt(int tax_exempt) {
            this.tax_exempt = tax_exempt;
        }

        public double getShipping_amt() {
            return shipping_amt;
        }

        public void setShipping_amt(double shipping_amt) {
            this.shipping_amt = shipping_amt;
        }

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }

        public double getSales_tax_rate() {
            return sales_tax_rate;
        }

        public void setSales_tax_rate(double sales_tax_rate) {
            this.sales_tax_rate = sales_tax_rate;
        }

        public int getShipping_discount() {
            return shipping_discount;
        }

        public void setShipping_discount(int shipping_discount) {
            this.shipping_discount = shipping_discount;
        }

        public int getExtra_shipping() {
            return extra_shipping;
        }

        public void setExtra_shipping(int extra_shipping) {
            this.extra_shipping = extra_shipping;
        }

        public int getTax_api() {
            return tax_api;
        }

        public void setTax_api(int tax_api) {
            this.tax_api = tax_api;
        }

        public double getTotal_without_tax() {
            return total_without_tax;
        }

        public void setTotal_without_tax(double total_without_tax) {
            this.total_without_tax = total_without_tax;
        }

        public int getIs_limits_exceeded() {
            return is_limits_exceeded;
        }

        public void setIs_limits_exceeded(int is_limits_exceeded) {
            this.is_limits_exceeded = is_limits_exceeded;
        }

        public String getOverlay_url() {
            return overlay_url;
        }

        public void setOverlay_url(String overlay_url) {
            this.overlay_url = overlay_url;
        }

        public double getSales_tax() {
            return sales_tax;
        }

        public void setSales_tax(double sales_tax) {
            this.sales_tax = sales_tax;
        }

        public String getCounty() {
            return county;
        }

        public void setCounty(String county) {
            this.county = county;
        }

        public int getDiscount() {
            return discount;
        }

        public void setDiscount(int discount) {
            this.discount = discount;
        }
    }

    /**
     * Filled by Gson from prices.promo_info, and also built by hand in HolidayCardSummary, which
     * sets code, type and discount but leaves desc null.
     */
    public static class PromoInfoEntity implements Serializable {
        private static final long serialVersionUID = 49998855L;
        private String code;
        private String type;
        private double discount;
        private String desc;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public double getDiscount() {
            return discount;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }

    /**
     * One ordered item; only item_id and design_id of the first entry are used by
     * convertResponseToOrderInfo.
     */
    public static class ItemsEntity implements Serializable{
        private static final long serialVersionUID = 123456789L;

        private String item_id;
        private String design_id;
        private String category_id;
        private String product_name;
        private int count;
        private String die_cut_id;
        private PhotoEditInfoEntity photo_edit_info;
        private TextEditInfoEntity text_edit_info;

        public String getItem_id() {
            return item_id;
        }

        public void setItem_id(String item_id) {
            this.item_id = item_id;
        }

        public String getDesign_id() {
            return design_id;
        }

        public void setDesign_id(String design_id) {
            this.design_id = design_id;
        }

        public String getCategory_id() {
            return category_id;
        }

        public void setCategory_id(String category_id) {
            this.category_id = category_id;
        }

        public String getProduct_name() {
            return product_name;
        }

        public void setProduct_name(String product_name) {
            this.product_name = product_name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getDie_cut_id() {
            return die_cut_id;
        }

        public void setDie_cut_id(String die_cut_id) {
            this.die_cut_id = die_cut_id;
        }

        public PhotoEditInfoEntity getPhoto_edit_info() {
            return photo_edit_info;
        }

        public void setPhoto_edit_info(PhotoEditInfoEntity photo_edit_info) {
            this.photo_edit_info = photo_edit_info;
        }

        public TextEditInfoEntity getText_edit_info() {
            return text_edit_info;
        }

        public void setText_edit_info(TextEditInfoEntity text_edit_info) {
            this.text_edit_info = text_edit_info;
        }

        /**
         * Photo size and file name for the item; Gson reads the key fileName exactly as written,
         * in camel case, while photo_h and photo_w use underscores.
         */
        public static class PhotoEditInfoEntity implements Serializable{
            private static final long serialVersionUID = 123L;

            private int photo_h;
            private int photo_w;
            private String fileName;

            public int getPhoto_h() {
                return photo_h;
            }

            public void setPhoto_h(int photo_h) {
                this.photo_h = photo_h;
            }

            public int getPhoto_w() {
                return photo_w;
            }

            public void setPhoto_w(int photo_w) {
                this.photo_w = photo_w;
            }

            public String getFileName() {
                return fileName;
            }

            public void setFileName(String fileName) {
                this.fileName = fileName;
            }
        }

        /**
         * Text, font colour and font size for the item; font_size needs a whole-number JSON value
         * for Gson to parse it.
         */
        public static class TextEditInfoEntity implements Serializable{
            private static final long serialVersionUID = 49954325L;

            private String font_color;
            private int font_size;
            private String txt;

            public String getFont_color() {
                return font_color;
            }

            public void setFont_color(String font_color) {
                this.font_color = font_color;
            }

            public int getFont_size() {
                return font_size;
            }

            public void setFont_size(int font_size) {
                this.font_size = font_size;
            }

            public String getTxt() {
                return txt;
            }

            public void setTxt(String txt) {
                this.txt = txt;
            }
        }
    }

    /**
     * A shipping option; amount and est_business_days are strings here, so any arithmetic on them
     * needs a parse first.
     */
    public static class ShippingMethodEntity implements Serializable{
        private static final long serialVersionUID = 445432543225L;
        private String amount;
        private String caption;
        private String caption_est_business_days;
        private String est_business_days;
        private int id;
        private int shipping_service_level;

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getCaption_est_business_days() {
            return caption_est_business_days;
        }

        public void setCaption_est_business_days(String caption_est_business_days) {
            this.caption_est_business_days = caption_est_business_days;
        }

        /**
         * getEst_bussiness_days and its setter read and write the field est_business_days, and
         * that field name, not the accessor name, is the key Gson reads.
         */
        public String getEst_bussiness_days() {
            return est_business_days;
        }

        public void setEst_bussiness_days(String est_bussiness_days) {
            this.est_business_days = est_bussiness_days;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * An int, so the JSON value must be a whole number, for example 2 rather than 2.5.
         */
        public int getShipping_service_level() {
            return shipping_service_level;
        }

        public void setShipping_service_level(int shipping_service_level) {
            this.shipping_service_level = shipping_service_level;
        }
    }
}
