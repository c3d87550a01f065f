// Stand-in for the app's shop server (not to be had here): Orders of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import shopserver.Store.Account;
import shopserver.Store.Order;

/**
 * Stand-in for the app's shop server: checkout (card, stored card, wallet nonce "bt", bank debit
 * "elv", the web payments and the 3-D Secure step of some cards, with their pages on this server),
 * post-order add-ons, order history and detail, self-service cancel / change address / reprint, and reorder.
 * Charges go through the billing stand-in ({@link ShopServer#cardChargeSucceeds()}).
 */
final class Orders {
    private static final long MINUTE = 60L * 1000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    static final int PRINTING = 8;
    static final int SHIPPED = 6;
    static final int CANCELLED = 9;

    /** How an order is paid. webStep: the auth step the app must show instead of an order. */
    static final class Payment {
        String type = "cc";
        String last4 = "";
        JsonObject webStep;
    }

    private final ShopServer server;
    private final Store store;
    private final Config config;

    Orders(ShopServer server) {
        this.server = server;
        this.store = server.store;
        this.config = server.config;
    }

    void register() {
        server.method("prints.checkout", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return checkout(r);
            }
        });
        server.method("prints.checkout_upsell", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return addOn(r, "upsell");
            }
        });
        server.method("prints.update_cart", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return addOn(r, "update");
            }
        });
        server.method("prints.no_upsell", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = server.accounts.require(r);
                Order o = own(a, r.get("orig_order"));
                o.upsellDeclined = true;
                // The app shows the order's confirmation from this reply.
                return payReply(o, a, r.base(), false);
            }
        });
        server.method("site.query_order", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return queryOrder(r);
            }
        });
        server.method("site.cart_start_over", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) {
                String cartId = r.get("cart_id");
                store.s.restartedCarts.add(cartId);
                for (Store.PayAttempt p : store.s.payAttempts.values()) {
                    if (p.doneOrderId == null && cartId.equals(J.str(p.cart, "cartID"))) {
                        p.cancelled = true;
                    }
                }
                return J.ok();
            }
        });
        server.method("customer.get_orders", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return history(r);
            }
        });
        server.method("customer.get_order", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = server.accounts.require(r);
                return detail(own(a, r.get("orderID")), r.base());
            }
        });
        server.method("selfservice.cancel_order", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return cancel(r);
            }
        });
        server.method("selfservice.change_order_address", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return changeAddress(r);
            }
        });
        server.method("selfservice.reprint", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return reprint(r);
            }
        });
        server.method("customer.reorder", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return reorder(r);
            }
        });
    }

    // ------------------------------------------------------------------ checkout

    static Map<String, String> fields(Req r) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            if (!e.getValue().isEmpty()) {
                f.put(e.getKey(), e.getValue().get(0));
            }
        }
        return f;
    }

    private static String f(Map<String, String> fields, String key) {
        String v = fields.get(key);
        return v == null ? "" : v;
    }

    private JsonObject checkout(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        JsonObject cart = Pricing.cartFile(r);
        Map<String, String> f = fields(r);
        String cartId = f(f, "cartID").isEmpty() ? J.str(cart, "cartID") : f(f, "cartID");
        Order done = orderByCart(cartId);
        if (done != null && a.email.equals(done.email)) {
            JsonObject reply = payReply(done, a, r.base(), false);
            reply.addProperty("duplicateOrder", true);
            return reply;
        }
        if ("1".equals(f(f, "pretend_post_upsell"))) {
            // Pre-check: which add-ons would be offered after this order; nothing is charged.
            JsonObject o = J.ok();
            JsonObject offer = postUpsellOffer(r.base());
            o.add("post_upsell", offer == null ? new JsonObject() : offer);
            o.addProperty("can_upsell", false);
            return o;
        }
        checkPhotos(cart);
        JsonObject ship = J.obj(cart, "ShippingAddress");
        if (ship == null) {
            throw new ApiError(ApiError.BAD_INPUT, "Please add a shipping address.", "Shipping address");
        }
        server.accounts.checkAddress(J.str(ship, "firstName"), J.str(ship, "lastName"),
                J.str(ship, "address1").isEmpty() ? J.str(ship, "via") : J.str(ship, "address1"),
                J.str(ship, "city"), J.str(ship, "zipCode"));
        Pricing.Quote q = quoteWithPromoType(cart, a, false);
        if (Pricing.cartItems(cart).isEmpty()) {
            throw new ApiError(ApiError.BAD_INPUT, "Your cart is empty.", "Cart");
        }
        if (cart.has("priceTotal")) {
            long seen = J.cents(J.dbl(cart, "priceTotal", 0));
            if (Math.abs(seen - q.total) > 1) {
                throw new ApiError(ApiError.PRICES_CHANGED, "Prices have changed. Please check your cart again.", "Prices changed");
            }
        }
        Payment pay;
        try {
            pay = charge(f, a, q.total, "checkout", cart, r.base(), null);
        } catch (ApiError e) {
            JsonObject info = new JsonObject();
            info.addProperty("freeNum", server.accounts.freeNum(a));
            throw e.with("customerInfo", info);
        }
        if (pay.webStep != null) {
            return pay.webStep;
        }
        Order o = createOrder(a, cart, q, pay, null);
        return payReply(o, a, r.base(), "4".equals(f(f, "support_post_upsell")));
    }

    Pricing.Quote quoteWithPromoType(JsonObject cart, Account a, boolean addOn) throws ApiError {
        try {
            return server.pricing.quote(cart, a, addOn);
        } catch (ApiError e) {
            if (!e.extra.has("promoType")) {
                e.with("promoType", J.str(cart, "promoType"));
            }
            throw e;
        }
    }

    /** Error 11 when a photo of the cart was never uploaded. */
    void checkPhotos(JsonObject cart) throws ApiError {
        for (JsonObject item : Pricing.cartItems(cart)) {
            String id = J.str(item, "itemID");
            if (server.uploads.byItem(id) == null) {
                throw new ApiError(ApiError.PHOTOS_MISSING, "Some photos have not finished uploading. They will be uploaded again.", "Photos missing");
            }
        }
    }

    Order orderByCart(String cartId) {
        if (cartId == null || cartId.isEmpty()) {
            return null;
        }
        for (Order o : store.s.orders.values()) {
            if (cartId.equals(o.cartId)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Takes the payment of the request fields. Card, stored card, wallet nonce (bt) and bank debit
     * (elv) are charged at once through the billing stand-in; the web methods get an auth step.
     */
    Payment charge(Map<String, String> f, Account a, long total, String kind, JsonObject cart, String base, Order orig) throws ApiError {
        Payment p = new Payment();
        String option = f(f, "rdoPaymentOption").toLowerCase();
        if (option.isEmpty() && orig != null && "0".equals(f(f, "pay_again"))) {
            // An add-on paid like its original order.
            p.type = orig.payType;
            p.last4 = orig.ccLast4;
            if (total > 0) {
                decline();
            }
            return p;
        }
        p.type = option.isEmpty() ? "cc" : option;
        if (total <= 0) {
            p.type = "free";
            return p;
        }
        if (p.type.equals("paypal") || p.type.equals("sofort") || p.type.equals("sepa") || p.type.equals("klarna")) {
            p.webStep = webStep(p.type, f, a, kind, cart, base);
            return p;
        }
        if (p.type.equals("bt")) {
            if (f(f, "payment_nonce").isEmpty()) {
                throw new ApiError(ApiError.PAYMENT, "The wallet did not confirm the payment.", "Payment");
            }
            p.last4 = "GPAY";
            decline();
            return p;
        }
        if (p.type.equals("elv")) {
            if (f(f, "cc_num").trim().isEmpty()) {
                throw new ApiError(ApiError.PAYMENT, "Please enter your bank account.", "Payment");
            }
            decline();
            Map<String, String> elv = new LinkedHashMap<String, String>();
            elv.put("accountHolderName", f(f, "elv_accountHolderName"));
            elv.put("bankName", f(f, "elv_bankName"));
            elv.put("bankLocation", f(f, "elv_bankLocation"));
            elv.put("bankLocationId", f(f, "elv_bankLocationId"));
            String acc = f(f, "cc_num").trim();
            elv.put("accountNumber", "XXXX" + acc.substring(Math.max(0, acc.length() - 4)));
            a.elv = elv;
            return p;
        }
        // Card.
        p.type = "cc";
        String number = f(f, "cc_num").replaceAll("[\\s-]", "");
        // The app sends the stored card masked ("••••••••••••1234"): no number but its last digits.
        boolean stored = !number.matches("[0-9]*") && number.replaceAll("[^0-9]", "").length() <= 4;
        if (number.isEmpty() || stored) {
            String agreement = f(f, "recharge_agreement_id");
            if (a.recharge_agreement_id == null || (!agreement.isEmpty() && !agreement.equals(a.recharge_agreement_id))) {
                throw new ApiError(ApiError.PAYMENT, "Please enter your card details.", "Payment");
            }
            p.last4 = a.cc_last4;
            decline();
            return p;
        }
        if (number.length() < 12 || !number.matches("[0-9]+") || !luhn(number)) {
            throw new ApiError(ApiError.PAYMENT, "The card number is not valid.", "Payment");
        }
        String exp = f(f, "cc_exp").trim();
        if (!exp.matches("\\d{1,2}/\\d{2,4}") || expired(exp)) {
            throw new ApiError(ApiError.PAYMENT, "The card has expired or its expiry date is not valid.", "Payment");
        }
        String cvv = f(f, "cc_cvv2").trim();
        if (!cvv.isEmpty() && !cvv.matches("\\d{3,4}")) {
            throw new ApiError(ApiError.PAYMENT, "The security code is not valid.", "Payment");
        }
        p.last4 = number.substring(number.length() - 4);
        if (THREE_D_SECURE_CARDS.contains(number)) {
            // The card's issuer wants the cardholder to confirm on its page (3-D Secure); only the last digits are kept.
            Map<String, String> kept = new LinkedHashMap<String, String>(f);
            kept.put("cc_num", p.last4);
            p.webStep = webStep("3ds", kept, a, kind, cart, base);
            return p;
        }
        decline();
        if ("1".equals(f(f, "remembered_for_user"))) {
            a.cc_last4 = p.last4;
            a.cc_exp = exp;
            a.recharge_agreement_id = "RA" + Accounts.randomHex(6);
            a.remembered_for_user = true;
        } else if ("0".equals(f(f, "remembered_for_user"))) {
            a.remembered_for_user = false;
        }
        return p;
    }

    /** Cards whose issuer asks for 3-D Secure (a test number of the card networks). */
    static final List<String> THREE_D_SECURE_CARDS = Collections.singletonList("4000000000003220");

    /** The billing stand-in: declines unless a test switched charges on. */
    void decline() throws ApiError {
        if (!ShopServer.cardChargeSucceeds()) {
            throw new ApiError(ApiError.PAYMENT, "Your payment was declined. Please use another payment method.", "Payment declined");
        }
    }

    private boolean expired(String exp) {
        String[] p = exp.split("/");
        int month = Integer.parseInt(p[0]);
        int year = Integer.parseInt(p[1]);
        if (year < 100) {
            year += 2000;
        }
        if (month < 1 || month > 12) {
            return true;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(store.now());
        int nowYear = c.get(java.util.Calendar.YEAR);
        int nowMonth = c.get(java.util.Calendar.MONTH) + 1;
        return year < nowYear || (year == nowYear && month < nowMonth);
    }

    static boolean luhn(String number) {
        int sum = 0;
        boolean dbl = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    private JsonObject webStep(String method, Map<String, String> f, Account a, String kind, JsonObject cart, String base) {
        Store.PayAttempt p = new Store.PayAttempt();
        p.id = "PA" + Accounts.randomHex(6);
        p.kind = kind;
        p.method = method;
        p.email = a.email;
        p.created = store.now();
        p.cart = cart;
        p.fields.putAll(f);
        p.fields.remove("_sessionKey");
        p.shopBase = base;
        store.s.payAttempts.put(p.id, p);
        JsonObject o = J.ok();
        String type = method.equals("paypal") ? "PaypalAuth" : method.equals("sofort") ? "SofortAuth"
                : method.equals("sepa") ? "SEPAAuth" : method.equals("3ds") ? "3DSecure" : "KlarnaAuth";
        o.addProperty("type", type);
        o.addProperty("pay_attempt", p.id);
        // The payment service's page: this server under another name for loopback, as the app tells the shop's
        // own pages (its host) from the payment service's.
        String billing = base.contains("://127.0.0.1:") ? base.replace("://127.0.0.1:", "://localhost:")
                : base.replace("://localhost:", "://127.0.0.1:");
        String url = billing + "/services/webpay/auth.php?pay_attempt=" + p.id + "&method=" + method;
        if (type.equals("3DSecure")) {
            // The issuer's page (stand-in); it returns to the shop, whose page body is the payment's answer.
            String back = base + "/services/webpay/";
            o.addProperty("html", "<html><body><h3>Confirm your card payment (stand-in)</h3><p>Card ending in "
                    + f(f, "cc_num") + "</p><p><a id=\"approve\" href=\"" + back + "return.php?pay_attempt=" + p.id
                    + "\">Confirm</a></p><p><a id=\"cancel\" href=\"" + back + "paypal_cancel.php?pay_attempt=" + p.id
                    + "\">Cancel</a></p></body></html>");
        } else if (type.equals("KlarnaAuth")) {
            o.addProperty("html", "<html><body><h3>Invoice payment (stand-in)</h3><p><a href=\"" + base
                    + "/services/webpay/return.php?pay_attempt=" + p.id + "\">Approve</a></p></body></html>");
        } else {
            o.addProperty("url", url);
        }
        if (type.equals("SEPAAuth")) {
            JsonObject params = new JsonObject();
            params.addProperty("mandate_id", "M" + p.id);
            o.add("parameters", params);
        }
        return o;
    }

    /** The web payment's return (approve) or cancel, from the stand-in's own pages. */
    JsonObject completeWebPay(String attemptId, boolean approve, String base) throws ApiError {
        Store.PayAttempt p = store.s.payAttempts.get(attemptId);
        if (p == null) {
            throw new ApiError(ApiError.NOT_FOUND, "This payment is unknown.", "Payment");
        }
        Account a = store.account(p.email);
        if (a == null) {
            throw new ApiError(ApiError.SESSION, "Please sign in again.", "Payment");
        }
        if (p.doneOrderId != null) {
            Order o = store.order(p.doneOrderId);
            if (o != null && o.holiday) {
                return server.holidayCards.payReply(o, a);
            }
            JsonObject reply = payReply(o, a, base, false);
            reply.addProperty("duplicateOrder", true);
            return reply;
        }
        if (!approve || p.cancelled) {
            p.cancelled = true;
            throw new ApiError(ApiError.BAD_INPUT, "The payment was cancelled.", "Payment cancelled");
        }
        decline();
        Payment pay = new Payment();
        pay.type = "3ds".equals(p.method) ? "cc" : p.method;
        pay.last4 = "3ds".equals(p.method) ? f(p.fields, "cc_num") : "";
        if ("hc".equals(p.kind)) {
            Order o = server.holidayCards.placeOrder(a, p.fields, pay, null);
            p.doneOrderId = o.id;
            return server.holidayCards.payReply(o, a);
        }
        if ("checkout".equals(p.kind)) {
            Pricing.Quote q = quoteWithPromoType(p.cart, a, false);
            Order o = createOrder(a, p.cart, q, pay, null);
            p.doneOrderId = o.id;
            return payReply(o, a, base, "4".equals(f(p.fields, "support_post_upsell")));
        }
        Order orig = store.order(f(p.fields, "orig_order"));
        boolean merge = orig != null && canUpsell(orig);
        Pricing.Quote q = quoteWithPromoType(p.cart, a, merge);
        Order o = merge ? merge(orig, p.cart, q) : createOrder(a, p.cart, q, pay, orig == null ? null : orig.id);
        p.doneOrderId = o.id;
        JsonObject reply = payReply(o, a, base, false);
        reply.addProperty("can_upsell", merge);
        if (merge) {
            reply.getAsJsonObject("orderInfo").addProperty("status", "UPSOLD");
        }
        return reply;
    }

    Order createOrder(Account a, JsonObject cart, Pricing.Quote q, Payment pay, String origOrder) throws ApiError {
        Order o = new Order();
        o.number = store.s.nextOrderNumber++;
        o.id = "FP" + o.number;
        o.email = a.email;
        o.cartId = J.str(cart, "cartID");
        o.created = store.now();
        o.date_ordered = J.dateTime(o.created);
        o.shipMethod = q.shipMethod;
        JsonObject ship = J.obj(cart, "ShippingAddress");
        if (ship != null) {
            o.address = ship;
            o.addressId = server.accounts.addressFromCart(a, ship).id;
        }
        o.quote = q.orderInfo();
        o.items.addAll(Pricing.cartItems(cart));
        o.freeUsed = q.freeUsed;
        o.payType = pay.type;
        o.ccLast4 = pay.last4 == null ? "" : pay.last4;
        o.promoCode = q.promoCode;
        o.promoType = q.promoType;
        o.origOrder = origOrder;
        store.s.orders.put(o.id, o);

        a.last_order_no = o.id;
        server.accounts.useFree(a, q.freeUsed, o.id);
        if (!q.promoCode.isEmpty()) {
            a.usedPromoCodes.add(q.promoCode);
        }
        a.prints_ordered += q.prints;
        server.uploads.claim(a, o.items);
        saveCart(o, cart);
        return o;
    }

    private void saveCart(Order o, JsonObject cart) {
        try {
            File dir = new File(store.dir("orders"), o.id);
            dir.mkdirs();
            Files.write(new File(dir, "cart-" + o.items.size() + ".json").toPath(), J.PRETTY.toJson(cart).getBytes(Req.UTF8));
        } catch (IOException e) {
            System.err.println("shop-server: cannot save cart of " + o.id + ": " + e);
        }
    }

    /** The payment reply (PAY) of an order. */
    JsonObject payReply(Order o, Account a, String base, boolean offerUpsell) {
        JsonObject info = orderInfo(o);
        info.addProperty("status", "COMPLETE");
        JsonObject payments = new JsonObject();
        if (!"free".equals(o.payType)) {
            JsonObject p = new JsonObject();
            p.addProperty("cc_last4", o.ccLast4);
            p.addProperty("amount", J.dbl(o.quote, "total", 0));
            String key = "cc".equals(o.payType) ? "cc" : "bt".equals(o.payType) ? "gw" : o.payType;
            if ("gw".equals(key)) {
                p.addProperty("google_wallet_account", a.email);
                p.addProperty("google_wallet_description", "Wallet");
            }
            payments.add(key, p);
        }
        info.add("payments", payments);
        info.addProperty("cc_last4", o.ccLast4);
        JsonObject reply = J.ok();
        reply.add("orderInfo", info);
        reply.add("customerInfo", server.accounts.acct(a, null));
        reply.addProperty("order_complete_title", "Thank you for your order!");
        reply.addProperty("order_complete_message", "Your order " + o.id + " is being printed. It should arrive within"
                + shippingWindow(o) + ".");
        reply.addProperty("can_upsell", false);
        if (offerUpsell) {
            JsonObject offer = postUpsellOffer(base);
            if (offer != null) {
                reply.add("post_upsell", offer);
                reply.add("mydeals", server.perks.myDeals(base));
            }
        }
        return reply;
    }

    private String shippingWindow(Order o) {
        JsonObject t = J.obj(o.quote, "shipping_time");
        return t == null ? "" : " " + J.intv(t, "min", 0) + "-" + J.intv(t, "max", 0) + " business days";
    }

    /** The orderInfo of an order: its quote plus id and date. */
    JsonObject orderInfo(Order o) {
        JsonObject info = o.quote.deepCopy();
        info.addProperty("orderID", o.id);
        info.addProperty("date_ordered", o.date_ordered);
        return info;
    }

    private JsonObject postUpsellOffer(String base) {
        JsonObject cfg = config.section("post_upsell");
        if (!J.bool(cfg, "enabled", false) || J.obj(cfg, "offer") == null) {
            return null;
        }
        return J.withBase(J.obj(cfg, "offer"), base).getAsJsonObject();
    }

    // ------------------------------------------------------------------ add-ons to a placed order

    boolean canUpsell(Order o) {
        long window = config.section("post_upsell").has("window_minutes")
                ? J.intv(config.section("post_upsell"), "window_minutes", 30) * MINUTE : 30 * MINUTE;
        return !o.cancelled && !o.holiday && !o.upsellDeclined && state(o) == PRINTING
                && store.now() - o.created <= window;
    }

    private JsonObject addOn(Req r, String kind) throws ApiError {
        Account a = server.accounts.require(r);
        JsonObject cart = Pricing.cartFile(r);
        Map<String, String> f = fields(r);
        Order orig = store.order(f(f, "orig_order"));
        if (orig != null && !a.email.equals(orig.email)) {
            orig = null;
        }
        boolean merge = orig != null && canUpsell(orig);
        checkPhotos(cart);
        Pricing.Quote q = quoteWithPromoType(cart, a, merge);
        if ("1".equals(f(f, "pretend_post_upsell"))) {
            JsonObject info = q.orderInfo();
            info.addProperty("orderID", orig == null ? "" : orig.id);
            JsonObject o = J.ok();
            o.add("orderInfo", info);
            for (Map.Entry<String, JsonElement> e : info.entrySet()) {
                o.add(e.getKey(), e.getValue().deepCopy());
            }
            o.addProperty("can_upsell", merge);
            o.add("customerInfo", server.accounts.acct(a, null));
            return o;
        }
        if (!merge && J.obj(cart, "ShippingAddress") == null && orig != null) {
            cart.add("ShippingAddress", orig.address);
        }
        Payment pay = charge(f, a, q.total, kind, cart, r.base(), orig);
        if (pay.webStep != null) {
            return pay.webStep;
        }
        Order o = merge ? merge(orig, cart, q) : createOrder(a, cart, q, pay, orig == null ? null : orig.id);
        JsonObject reply = payReply(o, a, r.base(), false);
        reply.addProperty("can_upsell", merge);
        if (merge) {
            reply.getAsJsonObject("orderInfo").addProperty("status", "UPSOLD");
        }
        return reply;
    }

    /** Adds priced lines to a placed order: items, quantities and totals add up. */
    private Order merge(Order o, JsonObject cart, Pricing.Quote q) {
        o.items.addAll(Pricing.cartItems(cart));
        JsonObject add = q.orderInfo();
        String[] money = {"subtotal", "subtotal_without_code", "tax", "tax_without_code", "shipping", "shipping_without_code", "voucher", "total"};
        for (String k : money) {
            o.quote.addProperty(k, J.money(J.cents(J.dbl(o.quote, k, 0)) + J.cents(J.dbl(add, k, 0))));
        }
        JsonObject items = o.quote.getAsJsonObject("items");
        for (Map.Entry<String, JsonElement> e : add.getAsJsonObject("items").entrySet()) {
            JsonObject line = e.getValue().getAsJsonObject();
            JsonObject old = J.obj(items, e.getKey());
            if (old == null) {
                items.add(e.getKey(), line);
                continue;
            }
            old.addProperty("qty", J.intv(old, "qty", 0) + J.intv(line, "qty", 0));
            old.addProperty("free", J.intv(old, "free", 0) + J.intv(line, "free", 0));
            for (String k : new String[]{"amount", "discount_amount", "voucher"}) {
                old.addProperty(k, J.money(J.cents(J.dbl(old, k, 0)) + J.cents(J.dbl(line, k, 0))));
            }
        }
        Account a = store.account(o.email);
        if (a != null) {
            a.prints_ordered += q.prints;
            server.uploads.claim(a, o.items);
        }
        saveCart(o, cart);
        return o;
    }

    private JsonObject queryOrder(Req r) throws ApiError {
        Account a = server.accounts.optional(r);
        Order o = orderByCart(r.get("cart_id"));
        if (o != null && (a == null || !a.email.equals(o.email))) {
            o = null;
        }
        if (o == null) {
            JsonObject reply = J.ok();
            reply.addProperty("duplicateOrder", false);
            return reply;
        }
        JsonObject reply = payReply(o, a, r.base(), false);
        reply.addProperty("duplicateOrder", true);
        reply.addProperty("orderID", o.id);
        return reply;
    }

    // ------------------------------------------------------------------ history and detail

    int state(Order o) {
        if (o.cancelled) {
            return CANCELLED;
        }
        return store.now() - o.created >= config.integer("ship_after_hours", 48) * HOUR ? SHIPPED : PRINTING;
    }

    private boolean delivered(long start) {
        return store.now() - start >= config.integer("deliver_after_hours", 168) * HOUR;
    }

    private boolean cancellable(Order o) {
        return !o.cancelled && state(o) == PRINTING
                && store.now() - o.created <= config.integer("cancel_window_minutes", 60) * MINUTE;
    }

    Order own(Account a, String id) throws ApiError {
        Order o = store.order(id);
        if (o == null || !a.email.equals(o.email)) {
            throw new ApiError(ApiError.NOT_FOUND, "We could not find the order " + id + ".", "Order");
        }
        return o;
    }

    private List<Order> ordersOf(Account a) {
        List<Order> list = new ArrayList<Order>();
        for (Order o : store.s.orders.values()) {
            if (a.email.equals(o.email)) {
                list.add(o);
            }
        }
        Collections.sort(list, new Comparator<Order>() {
            @Override
            public int compare(Order x, Order y) {
                return Long.compare(y.created, x.created);
            }
        });
        return list;
    }

    private JsonObject history(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        JsonArray list = new JsonArray();
        for (Order o : ordersOf(a)) {
            list.add(entry(o, a, r.base()));
        }
        JsonObject reply = J.ok();
        reply.addProperty("ts", store.now() / 1000L);
        reply.add("orders", list);
        return reply;
    }

    /** The shop's product type of an order line: 5 for prints (the app offers reorder and preview for these). */
    private int productTypeId(String size) {
        return J.obj(config.priceTable(), size) != null ? 5 : 0;
    }

    private JsonObject entry(Order o, Account a, String base) {
        int state = state(o);
        boolean printing = state == PRINTING;
        JsonObject e = new JsonObject();
        e.addProperty("id", o.id);
        e.addProperty("date_ordered", o.date_ordered);
        e.addProperty("state", state);
        e.addProperty("shipStateType", state == SHIPPED ? "Not Late" : "");
        e.addProperty("address_id", o.addressId == null ? "" : o.addressId);
        e.addProperty("album_id", server.uploads.albumIdOf(o));
        e.addProperty("is_ips_done", state == SHIPPED);
        e.addProperty("can_cancel", cancellable(o));
        e.addProperty("show_cancel_button", cancellable(o));
        e.addProperty("can_change_address", printing && !o.holiday);
        e.addProperty("show_change_address_button", printing && !o.holiday);
        // Prints are the self-service product; while printing the vendor still takes changes (cancel, address).
        e.addProperty("is_designated_vendor", printing && !o.holiday);
        e.addProperty("is_designated_product", !o.holiday);
        e.addProperty("is_reprinted", !o.reprints.isEmpty());
        e.addProperty("is_printable_ready", true);
        e.addProperty("is_album_ready", !o.holiday);
        e.addProperty("preview_url", server.uploads.previewUrl(o, base));
        e.addProperty("is_photos_removed", false);
        e.addProperty("content_block", false);
        e.addProperty("is_pa", 0);
        e.addProperty("url", "");
        JsonArray ship = new JsonArray();
        if (state != CANCELLED) {
            ship.add(ship(o, 1, o.created, a));
            for (Store.Reprint rp : o.reprints) {
                ship.add(ship(o, rp.attempt, rp.createdMillis, a));
            }
        }
        e.add("ship", ship);
        JsonArray items = new JsonArray();
        JsonArray reprints = new JsonArray();
        boolean reprintable = state == SHIPPED && a.remain_reprint_count > 0 && !o.holiday;
        for (Map.Entry<String, JsonElement> line : lines(o).entrySet()) {
            JsonObject l = line.getValue().getAsJsonObject();
            JsonObject it = new JsonObject();
            it.addProperty("id", o.id + "-" + line.getKey());
            it.addProperty("attempt", 1);
            it.addProperty("title", title(line.getKey()));
            it.addProperty("product_type_id", productTypeId(line.getKey()));
            it.addProperty("product_type_id_2", 0);
            it.addProperty("quantity", J.intv(l, "qty", 0));
            it.addProperty("state", state);
            items.add(it);
            String option = o.id + "-" + line.getKey();
            if (reprintable && !o.reprintedOptions.contains(option)) {
                JsonObject rp = new JsonObject();
                rp.addProperty("option_id", option);
                rp.addProperty("attempt", 1);
                rp.addProperty("date_shipped", J.dateLong(o.created + config.integer("ship_after_hours", 48) * HOUR));
                rp.addProperty("quantity", J.intv(l, "qty", 0));
                rp.addProperty("abbr", line.getKey());
                rp.addProperty("title", title(line.getKey()));
                rp.addProperty("product_type_id", productTypeId(line.getKey()));
                rp.addProperty("product_type_id_2", 0);
                rp.addProperty("preview_url", server.uploads.previewUrl(o, base));
                reprints.add(rp);
            }
        }
        e.add("items", items);
        e.add("reprints", reprints);
        return e;
    }

    private String title(String size) {
        JsonObject product = J.obj(J.obj(config.preferences(), "products"), size);
        if (product != null && !J.str(product, "text").isEmpty()) {
            return J.str(product, "text");
        }
        JsonObject line = J.obj(config.priceTable(), size);
        if (line == null && size.startsWith("holiday_card")) {
            return "Holiday cards";
        }
        return size.startsWith("easel_") ? "Easel print " + size.substring(6) : size + " prints";
    }

    JsonObject lines(Order o) {
        JsonObject items = J.obj(o.quote, "items");
        return items == null ? new JsonObject() : items;
    }

    private JsonObject ship(Order o, int attempt, long start, Account a) {
        long shippedAt = start + config.integer("ship_after_hours", 48) * HOUR;
        boolean shipped = store.now() >= shippedAt;
        boolean delivered = delivered(start);
        JsonObject t = J.obj(o.quote, "shipping_time");
        int maxDays = t == null ? 10 : J.intv(t, "max", 10);
        long arrive = delivered ? start + config.integer("deliver_after_hours", 168) * HOUR : start + maxDays * DAY;
        JsonObject s = new JsonObject();
        s.addProperty("attempt", attempt);
        s.addProperty("product_type_id", 0);
        s.addProperty("product_type_id_2", 0);
        String tracking = shipped ? "TRK" + o.number + "-" + attempt : "";
        s.addProperty("tracking_no", tracking);
        JsonArray nos = new JsonArray();
        if (shipped) {
            nos.add(tracking);
        }
        s.add("tracking_no_list", nos);
        s.addProperty("is_shipped", shipped);
        s.addProperty("is_delivered", delivered);
        s.addProperty("shipped", shipped ? J.dateLong(shippedAt) : "");
        s.addProperty("delivered", J.dateLong(arrive));
        s.addProperty("shipped_s", shipped ? J.dateShort(shippedAt) : "");
        s.addProperty("delivered_s", J.dateShort(arrive));
        s.addProperty("shipped_ts", shipped ? shippedAt / 1000L : 0);
        s.addProperty("delivered_ts", delivered ? arrive / 1000L : 0);
        s.addProperty("state", "Not Late");
        s.addProperty("can_reprint", shipped && attempt == 1 && a.remain_reprint_count > 0 && !o.holiday);
        return s;
    }

    private String stateText(Order o) {
        int st = state(o);
        if (st == CANCELLED) {
            return "Cancelled";
        }
        if (st == SHIPPED) {
            return delivered(o.created) ? "Shipped - Delivered" : "Shipped";
        }
        return "Printing";
    }

    private JsonObject detail(Order o, String base) {
        JsonObject d = J.ok();
        JsonObject info = orderInfo(o);
        for (Map.Entry<String, JsonElement> e : info.entrySet()) {
            d.add(e.getKey(), e.getValue());
        }
        d.addProperty("orderState", stateText(o));
        d.addProperty("shipMethod", J.str(o.quote, "shipping_name"));
        d.addProperty("promoCode", o.promoCode);
        d.addProperty("giftcard", "0");
        if (state(o) == SHIPPED) {
            d.addProperty("deliveryNo", "TRK" + o.number + "-1");
        }
        JsonArray payments = new JsonArray();
        if (!"free".equals(o.payType)) {
            JsonObject p = new JsonObject();
            String ptype = "bt".equals(o.payType) ? "GPAY" : o.payType;
            p.addProperty("ptype", ptype);
            p.addProperty("cc_last4", o.ccLast4);
            p.addProperty("amount", J.dbl(o.quote, "total", 0));
            payments.add(p);
        }
        d.add("payments", payments);
        d.addProperty("cc_last4", o.ccLast4);
        d.addProperty("order_complete_title", "Order " + o.id);
        d.addProperty("order_complete_message", "");
        if (o.cancelled) {
            d.addProperty("refund_amount", J.dbl(o.quote, "total", 0));
            for (Map.Entry<String, JsonElement> e : J.obj(d, "items").entrySet()) {
                e.getValue().getAsJsonObject().addProperty("is_cancelled", true);
            }
        }
        return d;
    }

    // ------------------------------------------------------------------ self-service

    private JsonObject cancel(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        Order o = own(a, r.get("orderID"));
        if (!cancellable(o)) {
            throw new ApiError(ApiError.SELF_SERVICE, o.cancelled ? "This order is already cancelled."
                    : "This order is already being printed and shipped, so it can no longer be cancelled.", "Cancel order");
        }
        o.cancelled = true;
        o.cancelReason = r.get("reason") + (r.get("msg").isEmpty() ? "" : ": " + r.get("msg"));
        o.cancelledAt = store.now();
        server.accounts.giveBackFree(a, o.freeUsed, o.id);
        for (Map.Entry<String, JsonElement> e : lines(o).entrySet()) {
            a.prints_ordered = Math.max(0, a.prints_ordered - J.intv(e.getValue().getAsJsonObject(), "qty", 0));
        }
        if (!o.promoCode.isEmpty()) {
            a.usedPromoCodes.remove(o.promoCode);
        }
        JsonObject info = orderInfo(o);
        info.addProperty("refund_amount", J.dbl(o.quote, "total", 0));
        // All of it is refunded: the order now totals nothing (the app shows the refund as the difference).
        info.addProperty("total", 0);
        JsonObject reply = J.ok();
        reply.addProperty("title", "Order cancelled");
        reply.addProperty("message", "Your order " + o.id + " is cancelled."
                + (J.dbl(o.quote, "total", 0) > 0 ? " You will get a refund of "
                + J.moneyText(J.cents(J.dbl(o.quote, "total", 0)), config.currency()) + "." : ""));
        reply.add("orderInfo", info);
        reply.add("customerInfo", server.accounts.acct(a, null));
        return reply;
    }

    private JsonObject changeAddress(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        Order o = own(a, r.get("orderID"));
        if (o.cancelled || state(o) != PRINTING || o.holiday) {
            throw new ApiError(ApiError.SELF_SERVICE, "The address of this order can no longer be changed.", "Change address");
        }
        Store.Address ad = server.accounts.findAddress(a, r.get("addressID"));
        if (ad == null) {
            throw new ApiError(ApiError.NOT_FOUND, "This address no longer exists.", "Change address");
        }
        o.addressId = ad.id;
        o.address = cartAddress(ad);
        ad.last_used = store.now() / 1000L;
        JsonObject reply = J.ok();
        reply.addProperty("title", "Address changed");
        reply.addProperty("message", "Order " + o.id + " will be shipped to " + ad.addr1 + ", " + ad.city + ".");
        reply.add("orderInfo", orderInfo(o));
        reply.add("customerInfo", server.accounts.acct(a, null));
        return reply;
    }

    static JsonObject cartAddress(Store.Address ad) {
        JsonObject s = new JsonObject();
        s.addProperty("firstName", Accounts.nz(ad.first_name));
        s.addProperty("lastName", Accounts.nz(ad.last_name));
        s.addProperty("address1", Accounts.nz(ad.addr1));
        s.addProperty("address2", Accounts.nz(ad.addr2));
        s.addProperty("city", Accounts.nz(ad.city));
        if (ad.county != null) {
            s.addProperty("county", ad.county);
        }
        if (ad.state != null) {
            s.addProperty("state", ad.state);
        }
        s.addProperty("zipCode", Accounts.nz(ad.zip));
        if (ad.phone != null) {
            s.addProperty("phone", ad.phone);
        }
        return s;
    }

    private JsonObject reprint(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        Order o = own(a, r.get("orderID"));
        if (o.cancelled || state(o) != SHIPPED || o.holiday) {
            throw new ApiError(ApiError.SELF_SERVICE, "This order can be reprinted only after it has shipped.", "Reprint");
        }
        if (a.remain_reprint_count <= 0) {
            throw new ApiError(ApiError.SELF_SERVICE, "You have no reprints left.", "Reprint");
        }
        Store.Address ad = server.accounts.findAddress(a, r.get("addressID"));
        if (ad == null) {
            throw new ApiError(ApiError.NOT_FOUND, "This address no longer exists.", "Reprint");
        }
        List<String> options = new ArrayList<String>();
        JsonObject lines = lines(o);
        if ("change_address".equals(r.get("source")) || r.all("optionIDs[]").isEmpty()) {
            for (Map.Entry<String, JsonElement> e : lines.entrySet()) {
                options.add(o.id + "-" + e.getKey());
            }
        } else {
            for (String id : r.all("optionIDs[]")) {
                String option = id.toUpperCase().startsWith("FP") ? id : "FP" + id;
                String size = option.startsWith(o.id + "-") ? option.substring(o.id.length() + 1) : null;
                if (size == null || !lines.has(size) || o.reprintedOptions.contains(option)) {
                    throw new ApiError(ApiError.SELF_SERVICE, "This item cannot be reprinted.", "Reprint");
                }
                options.add(option);
            }
        }
        Store.Reprint rp = new Store.Reprint();
        rp.attempt = o.reprints.size() + 2;
        rp.createdMillis = store.now();
        rp.created = J.dateTime(rp.createdMillis);
        rp.addressId = ad.id;
        rp.optionIds.addAll(options);
        o.reprints.add(rp);
        o.reprintedOptions.addAll(options);
        a.remain_reprint_count--;
        JsonObject t = J.obj(o.quote, "shipping_time");
        int min = t == null ? 5 : J.intv(t, "min", 5);
        int max = t == null ? 10 : J.intv(t, "max", 10);
        JsonArray list = new JsonArray();
        for (String option : options) {
            JsonObject l = new JsonObject();
            l.addProperty("option_id", option);
            l.addProperty("delivered", J.dateLong(store.now() + max * DAY));
            l.addProperty("delivered_s", J.dateShort(store.now() + max * DAY));
            list.add(l);
        }
        JsonObject reply = J.ok();
        reply.addProperty("order_id", o.id);
        reply.add("list", list);
        JsonObject time = new JsonObject();
        time.addProperty("min", min);
        time.addProperty("max", max);
        reply.add("shipping_time", time);
        reply.addProperty("shippingMethod", J.str(o.quote, "shipping_name"));
        return reply;
    }

    private JsonObject reorder(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        Order o = own(a, r.get("orderID"));
        if (o.holiday) {
            throw new ApiError(ApiError.BAD_INPUT, "Holiday card orders cannot be reordered here.", "Reorder");
        }
        JsonArray items = new JsonArray();
        int missing = 0;
        for (JsonObject item : o.items) {
            Store.Upload u = server.uploads.byItem(J.str(item, "itemID"));
            if (u == null) {
                missing++;
                continue;
            }
            JsonObject copy = item.deepCopy();
            copy.addProperty("itemUploadTime", J.uploadTime(u.created));
            copy.addProperty("useQuantityRecord", 0);
            if (!copy.has("itemSource")) {
                copy.addProperty("itemSource", "freeprints");
            }
            items.add(copy);
        }
        if (items.size() == 0) {
            throw new ApiError(ApiError.NOT_FOUND, "The photos of this order are no longer available.", "Reorder");
        }
        JsonObject cart = new JsonObject();
        cart.addProperty("cartID", UUID.randomUUID().toString().toUpperCase());
        cart.addProperty("is_reorder", true);
        cart.addProperty("reorder_id", o.id);
        cart.add("items", items);
        cart.add("upsellings", new JsonArray());
        cart.add("upselling_results", new JsonObject());
        cart.add("upselling_final_result", new JsonObject());
        JsonObject reply = J.ok();
        reply.add("reorderCart", cart);
        reply.addProperty("warning", missing > 0 ? missing + " photos of this order are no longer available and were left out." : "");
        reply.addProperty("message", "");
        return reply;
    }
}
