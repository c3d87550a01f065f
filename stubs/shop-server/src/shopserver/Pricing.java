// Stand-in for the app's shop server (not to be had here): Pricing of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import shopserver.Store.Account;

/**
 * Stand-in for the app's shop server: site.get_preferences built from the config file, and the
 * pricing of an uploaded cart file (prints.get_price and every checkout): price tiers per size,
 * the free prints of the free size (per-order cap from the price table, limited by the
 * account's allowance), add-on products, promo codes, shipping and tax.
 */
final class Pricing {

    /** One priced cart. Money in cents. */
    static final class Quote {
        long subtotal;
        long subtotalWithoutCode;
        long shipping;
        long shippingWithoutCode;
        long tax;
        long taxWithoutCode;
        long voucher;
        long total;
        int freeUsed;
        int freeExceeded;
        int prints;
        String promoCode = "";
        String promoType = "";
        String promoDescription = "";
        String shipMethod = "stdship";
        String shippingName = "";
        int minDays;
        int maxDays;
        final JsonObject items = new JsonObject();
        final Map<String, Integer> quantities = new LinkedHashMap<String, Integer>();

        String shippingText() {
            return shippingName + ": " + minDays + "-" + maxDays + " business days";
        }

        JsonObject orderInfo() {
            JsonObject o = new JsonObject();
            o.addProperty("subtotal", J.money(subtotal));
            o.addProperty("subtotal_without_code", J.money(subtotalWithoutCode));
            o.addProperty("tax", J.money(tax));
            o.addProperty("tax_without_code", J.money(taxWithoutCode));
            o.addProperty("shipping", J.money(shipping));
            o.addProperty("shipping_without_code", J.money(shippingWithoutCode));
            o.addProperty("voucher", J.money(voucher));
            o.addProperty("total", J.money(total));
            o.addProperty("shipping_text", shippingText());
            o.addProperty("shipping_name", shippingName);
            JsonObject time = new JsonObject();
            time.addProperty("min", minDays);
            time.addProperty("max", maxDays);
            o.add("shipping_time", time);
            o.addProperty("freeExceeded", freeExceeded);
            o.addProperty("promoType", promoType);
            o.addProperty("promoCode", promoCode);
            o.addProperty("promo_description", promoDescription);
            o.add("items", items.deepCopy());
            return o;
        }
    }

    private final ShopServer server;
    private final Config config;

    Pricing(ShopServer server) {
        this.server = server;
        this.config = server.config;
        server.method("site.get_preferences", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) {
                return preferences(r);
            }
        });
        server.method("prints.get_price", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return getPrice(r);
            }
        });
        server.method("prints.get_bt_token", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) {
                JsonObject o = J.ok();
                o.addProperty("token", "sandbox_" + Accounts.randomHex(12));
                return o;
            }
        });
    }

    // ------------------------------------------------------------------ site.get_preferences

    JsonObject preferences(Req r) {
        JsonObject o = J.ok();
        for (Map.Entry<String, JsonElement> e : config.preferences().entrySet()) {
            o.add(e.getKey(), e.getValue().deepCopy());
        }
        o.add("priceTable", config.priceTable().deepCopy());
        JsonObject estimates = new JsonObject();
        JsonObject std = config.shippingMethod("stdship");
        JsonObject exp = config.shippingMethod("expship");
        estimates.addProperty("std", J.intv(std, "min_days", 5) + "-" + J.intv(std, "max_days", 10));
        estimates.addProperty("exp", J.intv(exp, "min_days", 2) + "-" + J.intv(exp, "max_days", 4));
        o.add("shippingEstimate", estimates);
        o.add("paymentMethods", config.list("payment_methods").deepCopy());
        return J.withBase(o, r.base()).getAsJsonObject();
    }

    // ------------------------------------------------------------------ prints.get_price

    private JsonObject getPrice(Req r) throws ApiError {
        Account a = server.accounts.optional(r);
        JsonObject cart = cartFile(r);
        String type = J.str(cart, "promoType");
        Quote q;
        try {
            q = quote(cart, a, false);
        } catch (ApiError e) {
            if (!e.extra.has("promoType")) {
                e.with("promoType", type);
            }
            throw e;
        }
        JsonObject reply = quoteReply(q);
        if (q.prints > 0) {
            JsonObject choices = shippingChoices(q);
            reply.getAsJsonObject("orderInfo").add("upsellings", choices);
            reply.add("upsellings", choices.deepCopy());
        }
        return reply;
    }

    /**
     * The shipping choice of the cart page: express shipping as an option of the "shipping" group, selected when
     * the cart file asks for it (shippingMethod "expship"); its amount is what express shipping costs for the cart.
     */
    private JsonObject shippingChoices(Quote q) {
        JsonObject exp = config.shippingMethod("expship");
        long price = shippingPrice(exp, q.prints);
        JsonObject o = new JsonObject();
        o.addProperty("title", J.str(exp, "name"));
        o.addProperty("discount", J.intv(exp, "min_days", 2) + "-" + J.intv(exp, "max_days", 4) + " business days");
        o.addProperty("amount", J.money(price));
        o.addProperty("selected", "expship".equals(q.shipMethod));
        o.addProperty("selectable", true);
        o.addProperty("order", 0);
        o.addProperty("upselling_group", "shipping");
        o.addProperty("upselling_group_name", "Shipping options");
        JsonObject all = new JsonObject();
        all.add("expship", o);
        return all;
    }

    JsonObject quoteReply(Quote q) {
        JsonObject info = q.orderInfo();
        JsonObject o = J.ok();
        o.add("orderInfo", info);
        for (Map.Entry<String, JsonElement> e : info.entrySet()) {
            o.add(e.getKey(), e.getValue().deepCopy());
        }
        o.addProperty("elv_chargeback", false);
        return o;
    }

    /** The gzipped JSON cart in the Filedata part (plain JSON is accepted too). */
    static JsonObject cartFile(Req r) throws ApiError {
        Req.Part p = r.files.get("Filedata");
        if (p == null || p.data == null || p.data.length == 0) {
            throw new ApiError(ApiError.BAD_INPUT, "The cart file is missing.", "Cart");
        }
        String text;
        try {
            if (p.data.length > 2 && (p.data[0] & 0xff) == 0x1f && (p.data[1] & 0xff) == 0x8b) {
                InputStream in = new GZIPInputStream(new ByteArrayInputStream(p.data));
                text = new String(Req.readAll(in), Req.UTF8);
            } else {
                text = new String(p.data, Req.UTF8);
            }
        } catch (IOException e) {
            throw new ApiError(ApiError.BAD_INPUT, "The cart file is damaged.", "Cart");
        }
        JsonObject cart;
        try {
            cart = J.parseObject(text);
        } catch (RuntimeException e) {
            cart = null;
        }
        if (cart == null) {
            throw new ApiError(ApiError.BAD_INPUT, "The cart file is not valid.", "Cart");
        }
        return cart;
    }

    /** The cart's items that have at least one print, as JSON objects. */
    static List<JsonObject> cartItems(JsonObject cart) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        JsonArray items = J.arr(cart, "items");
        if (items == null) {
            return out;
        }
        for (JsonElement e : items) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject sizes = J.obj(e.getAsJsonObject(), "sizes");
            if (sizes == null) {
                continue;
            }
            int n = 0;
            for (Map.Entry<String, JsonElement> s : sizes.entrySet()) {
                if (s.getValue().isJsonObject()) {
                    n += J.intv(s.getValue().getAsJsonObject(), "count", 0);
                }
            }
            if (n > 0) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /**
     * Prices a cart. addOn: the lines join an order that is already placed (no shipping, no free
     * prints). The account may be null (a visitor): then a new customer's allowance applies.
     */
    Quote quote(JsonObject cart, Account a, boolean addOn) throws ApiError {
        Quote q = new Quote();
        for (JsonObject item : cartItems(cart)) {
            JsonObject sizes = J.obj(item, "sizes");
            for (Map.Entry<String, JsonElement> s : sizes.entrySet()) {
                if (!s.getValue().isJsonObject()) {
                    continue;
                }
                int count = J.intv(s.getValue().getAsJsonObject(), "count", 0);
                if (count <= 0) {
                    continue;
                }
                String size = s.getKey().replace('\u00D7', 'x');
                Integer old = q.quantities.get(size);
                q.quantities.put(size, (old == null ? 0 : old) + count);
                q.prints += count;
            }
        }

        // Promo code of the cart, checked before anything is priced.
        JsonObject promo = null;
        String code = J.str(cart, "promoCode").trim();
        q.promoType = J.str(cart, "promoType");
        if (!code.isEmpty()) {
            promo = checkPromo(code, a);
            q.promoCode = code.toUpperCase();
            q.promoDescription = J.str(promo, "description");
        }
        String promoKind = promo == null ? "" : J.str(promo, "type");
        int extraFree = "free_prints".equals(promoKind) ? J.intv(promo, "value", 0) : 0;

        JsonObject table = config.priceTable();
        String freeSize = config.freeSize();
        int allowance = addOn ? 0 : (a != null ? server.accounts.freeNum(a) : server.accounts.freeNumForGuest());
        List<String> order = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> e : table.entrySet()) {
            order.add(e.getKey());
        }
        JsonObject products = J.obj(config.preferences(), "products");
        if (products != null) {
            for (Map.Entry<String, JsonElement> e : products.entrySet()) {
                order.add(e.getKey());
            }
        }

        // size -> {qty, free, unit, amount without the code, amount after the code's free prints}
        Map<String, long[]> lines = new LinkedHashMap<String, long[]>();
        long afterFree = 0;
        for (Map.Entry<String, Integer> e : q.quantities.entrySet()) {
            String size = e.getKey();
            int qty = e.getValue();
            long unit;
            int freeNoCode = 0;
            int free = 0;
            JsonObject spec = J.obj(table, size);
            if (spec != null) {
                unit = tierPrice(spec, qty);
                int cap = J.intv(spec, "freeNum", 0);
                if (size.equals(freeSize) && !addOn) {
                    freeNoCode = Math.min(qty, Math.min(cap, allowance));
                    free = Math.min(qty, freeNoCode + extraFree);
                    q.freeExceeded = Math.max(0, Math.min(qty, cap) - allowance);
                    q.freeUsed = freeNoCode;
                } else if (!addOn) {
                    freeNoCode = Math.min(qty, cap);
                    free = freeNoCode;
                }
            } else {
                unit = config.productPrice(size);
                if (unit < 0) {
                    throw new ApiError(ApiError.BAD_INPUT, "We cannot price the product \"" + size + "\".", "Cart");
                }
            }
            long amountNoCode = (qty - freeNoCode) * unit;
            long amount = (qty - free) * unit;
            lines.put(size, new long[]{qty, free, unit, amountNoCode, amount});
            q.subtotalWithoutCode += amountNoCode;
            afterFree += amount;
        }

        // Discount on the prints, shared out over the lines.
        long discount = 0;
        if ("percent".equals(promoKind)) {
            discount = Math.round(afterFree * J.dbl(promo, "value", 0) / 100.0);
        } else if ("amount".equals(promoKind)) {
            discount = Math.min(afterFree, J.cents(J.dbl(promo, "value", 0)));
        }
        if (promo != null && promo.has("min_subtotal") && q.subtotalWithoutCode < J.cents(J.dbl(promo, "min_subtotal", 0))) {
            throw new ApiError(ApiError.PROMO_INVALID, "The code " + q.promoCode + " needs an order of at least "
                    + J.moneyText(J.cents(J.dbl(promo, "min_subtotal", 0)), config.currency()) + ".", "Promo code")
                    .with("promoType", q.promoType);
        }
        long shared = 0;
        String last = null;
        Map<String, Long> shares = new LinkedHashMap<String, Long>();
        for (Map.Entry<String, long[]> e : lines.entrySet()) {
            long part = afterFree == 0 ? 0 : discount * e.getValue()[4] / afterFree;
            shares.put(e.getKey(), part);
            shared += part;
            if (e.getValue()[4] > 0) {
                last = e.getKey();
            }
        }
        if (last != null && shared != discount) {
            shares.put(last, shares.get(last) + (discount - shared));
        }
        q.subtotal = afterFree - discount;

        int index = 0;
        for (Map.Entry<String, long[]> e : lines.entrySet()) {
            long[] l = e.getValue();
            long after = l[4] - shares.get(e.getKey());
            long paid = l[0] - l[1];
            JsonObject it = new JsonObject();
            it.addProperty("free", (int) l[1]);
            it.addProperty("qty", (int) l[0]);
            it.addProperty("price", J.money(l[2]));
            it.addProperty("discount_price", J.money(paid > 0 ? Math.round(after / (double) paid) : l[2]));
            it.addProperty("amount", J.money(l[3]));
            it.addProperty("discount_amount", J.money(after));
            it.addProperty("voucher", J.money(l[3] - after));
            it.addProperty("upsold", J.obj(table, e.getKey()) == null);
            // An add-on line is named as the product list names it.
            JsonObject product = products == null ? null : J.obj(products, e.getKey());
            it.addProperty("caption", product == null ? "" : J.str(product, "text"));
            int sort = order.indexOf(e.getKey());
            it.addProperty("item_sort_index", sort < 0 ? order.size() + index : sort);
            q.items.add(e.getKey(), it);
            index++;
        }

        // Shipping by method and number of prints.
        String method = J.str(cart, "shippingMethod");
        q.shipMethod = method.isEmpty() ? "stdship" : method;
        JsonObject ship = config.shippingMethod(q.shipMethod);
        q.shippingName = J.str(ship, "name");
        q.minDays = J.intv(ship, "min_days", 5);
        q.maxDays = J.intv(ship, "max_days", 10);
        if (q.prints > 0 && !addOn) {
            q.shippingWithoutCode = shippingPrice(ship, q.prints);
        }
        q.shipping = "free_shipping".equals(promoKind) ? 0 : q.shippingWithoutCode;

        double rate = config.number("tax_rate", 0);
        q.taxWithoutCode = Math.round((q.subtotalWithoutCode + q.shippingWithoutCode) * rate);
        q.tax = Math.round((q.subtotal + q.shipping) * rate);
        q.voucher = (q.subtotalWithoutCode - q.subtotal) + (q.shippingWithoutCode - q.shipping);
        q.total = q.subtotal + q.shipping + q.tax;
        return q;
    }

    /** A shipping method's price for a number of prints: the first band whose max_prints (0: any) holds them. */
    private static long shippingPrice(JsonObject method, int prints) {
        JsonArray prices = J.arr(method, "prices");
        if (prices != null) {
            for (JsonElement p : prices) {
                int max = J.intv(p.getAsJsonObject(), "max_prints", 0);
                if (max <= 0 || prints <= max) {
                    return J.cents(J.dbl(p.getAsJsonObject(), "price", 0));
                }
            }
        }
        return 0;
    }

    private static long tierPrice(JsonObject spec, int qty) {
        JsonArray tiers = J.arr(spec, "items");
        long price = 0;
        if (tiers == null) {
            return 0;
        }
        for (JsonElement t : tiers) {
            JsonObject tier = t.getAsJsonObject();
            price = J.cents(J.dbl(tier, "price", 0));
            if (qty >= J.intv(tier, "lowNum", 0) && qty <= J.intv(tier, "highNum", Integer.MAX_VALUE)) {
                return price;
            }
        }
        return price;
    }

    /** The promo definition, or error 26 (unknown, expired, not for this customer) or 5 (used). */
    JsonObject checkPromo(String code, Account a) throws ApiError {
        JsonObject promo = config.promoCode(code);
        String upper = code.trim().toUpperCase();
        if (promo == null) {
            throw new ApiError(ApiError.PROMO_INVALID, "The promo code " + upper + " is not valid.", "Promo code");
        }
        String now = J.dateTime(server.store.now());
        if (!J.str(promo, "ends").isEmpty() && now.compareTo(J.str(promo, "ends")) > 0) {
            throw new ApiError(ApiError.PROMO_INVALID, "The promo code " + upper + " has expired.", "Promo code");
        }
        if (!J.str(promo, "starts").isEmpty() && now.compareTo(J.str(promo, "starts")) < 0) {
            throw new ApiError(ApiError.PROMO_INVALID, "The promo code " + upper + " is not active yet.", "Promo code");
        }
        if (a != null && J.bool(promo, "once_per_account", false) && a.usedPromoCodes.contains(upper)) {
            throw new ApiError(ApiError.PROMO_USED, "You have already used the promo code " + upper + ".", "Promo code");
        }
        if (a != null && J.bool(promo, "new_customers_only", false) && a.last_order_no != null) {
            throw new ApiError(ApiError.PROMO_INVALID, "The promo code " + upper + " is for new customers only.", "Promo code");
        }
        return promo;
    }
}
