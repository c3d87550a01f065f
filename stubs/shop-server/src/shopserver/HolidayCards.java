// Stand-in for the app's shop server (not to be had here): HolidayCards of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import shopserver.Store.Account;
import shopserver.Store.Order;

/**
 * Stand-in for the app's holiday-card server (its own /api/ methods cart.create,
 * checkout.preview, checkout.checkout, upload.local/remote, image.make_text) and the shop's
 * padesign.get_price_table / padesign.get_templates_v2, all from the "holiday_card" section of
 * the config file. Card photos are uploaded into a server-side card cart; orders are placed like
 * print orders (same billing stand-in) and appear in the order history.
 */
final class HolidayCards {

    static final class CardQuote {
        long subtotalOrg;
        long subtotal;
        long shipping;
        long tax;
        long total;
        int count;
        JsonObject method = new JsonObject();
        JsonArray items = new JsonArray();
        List<JsonObject> designs = new ArrayList<JsonObject>();
    }

    private final ShopServer server;
    private final Store store;
    private final Config config;

    HolidayCards(ShopServer server) {
        this.server = server;
        this.store = server.store;
        this.config = server.config;
    }

    void register() {
        server.method("padesign.get_price_table", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) {
                JsonObject hc = config.holidayCard();
                JsonObject o = J.ok();
                o.add("die_cuts", hc.has("die_cuts") ? hc.get("die_cuts").deepCopy() : new JsonArray());
                o.add("points", hc.has("points") ? hc.get("points").deepCopy() : new JsonObject());
                o.add("pointsB", hc.has("pointsB") ? hc.get("pointsB").deepCopy() : new JsonObject());
                JsonObject extra = J.obj(hc, "extra");
                if (extra != null) {
                    for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
                        o.add(e.getKey(), e.getValue().deepCopy());
                    }
                }
                return J.withBase(o, r.base()).getAsJsonObject();
            }
        });
        server.method("padesign.get_templates_v2", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) {
                JsonObject hc = config.holidayCard();
                JsonObject o = J.ok();
                o.addProperty("holiday_id", J.str(hc, "holiday_id"));
                o.add("designs", hc.has("designs") ? hc.get("designs").deepCopy() : new JsonArray());
                return J.withBase(o, r.base()).getAsJsonObject();
            }
        });
        server.method("cart.create", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = server.accounts.optional(r);
                Store.HcCart c = new Store.HcCart();
                c.id = java.util.UUID.randomUUID().toString().toUpperCase();
                c.cookie = Accounts.randomHex(12);
                c.email = a == null ? null : a.email;
                c.device = r.device();
                c.created = store.now();
                store.s.hcCarts.put(c.id, c);
                JsonObject o = J.ok();
                o.addProperty("cart_id", c.id);
                o.addProperty("cart_cookie", c.cookie);
                return o;
            }
        });
        server.method("checkout.preview", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                server.accounts.optional(r);
                CardQuote q = quote(Orders.fields(r));
                return previewReply(q);
            }
        });
        server.method("checkout.checkout", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return checkout(r);
            }
        });
        server.methodUnlocked("image.make_text", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                JsonObject o = J.ok();
                o.addProperty("png", java.util.Base64.getEncoder().encodeToString(renderText(r)));
                return o;
            }
        });
    }

    // ------------------------------------------------------------------ pricing

    private JsonObject design(String id) {
        JsonArray designs = J.arr(config.holidayCard(), "designs");
        if (designs != null) {
            for (JsonElement e : designs) {
                if (J.str(e.getAsJsonObject(), "id").equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private long[] dieCutPrice(String id, boolean b) {
        JsonArray cuts = J.arr(config.holidayCard(), "die_cuts");
        if (cuts != null) {
            for (JsonElement e : cuts) {
                JsonObject c = e.getAsJsonObject();
                if (J.str(c, "id").equals(id)) {
                    return new long[]{J.cents(J.dbl(c, b ? "priceB" : "price", 0)), J.cents(J.dbl(c, b ? "retail_priceB" : "retail_price", 0))};
                }
            }
        }
        return new long[]{0, 0};
    }

    CardQuote quote(Map<String, String> f) throws ApiError {
        Store.HcCart cart = store.s.hcCarts.get(value(f, "cart_id"));
        if (cart == null || cart.orderId != null) {
            throw new ApiError(ApiError.HC_CART, "This card order has expired. Please start again.", "Holiday cards");
        }
        JsonElement parsed;
        try {
            parsed = J.parse(value(f, "items"));
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonArray() || parsed.getAsJsonArray().size() == 0) {
            throw new ApiError(ApiError.BAD_INPUT, "Please choose a card.", "Holiday cards");
        }
        boolean b = "1".equals(value(f, "pricingB"));
        JsonObject points = J.obj(config.holidayCard(), b ? "pointsB" : "points");
        CardQuote q = new CardQuote();
        int index = 0;
        for (JsonElement e : parsed.getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String designId = J.str(item, "design_id");
            JsonObject design = design(designId);
            if (design == null) {
                throw new ApiError(ApiError.PRICES_CHANGED, "This card design is no longer available.", "Holiday cards");
            }
            int count = J.intv(item, "count", 0);
            JsonArray tiers = J.arr(points, J.str(design, "option_id"));
            if (count <= 0 || tiers == null || tiers.size() == 0) {
                throw new ApiError(ApiError.BAD_INPUT, "Please choose how many cards you want.", "Holiday cards");
            }
            JsonObject tier = tiers.get(0).getAsJsonObject();
            for (JsonElement t : tiers) {
                if (J.intv(t.getAsJsonObject(), "min_qty", 0) <= count) {
                    tier = t.getAsJsonObject();
                }
            }
            long[] cut = dieCutPrice(J.str(item, "die_cut_id"), b);
            long unit = J.cents(J.dbl(tier, "sale_price", 0)) + cut[0];
            long retail = J.cents(J.dbl(tier, "retail_price", 0)) + cut[1];
            q.subtotal += unit * count;
            q.subtotalOrg += retail * count;
            q.count += count;
            q.designs.add(design);
            JsonObject line = new JsonObject();
            line.addProperty("item_id", "I" + Math.abs((cart.id + designId + index).hashCode()));
            line.addProperty("design_id", designId);
            line.addProperty("category_id", J.str(design, "category_id"));
            line.addProperty("product_name", J.str(design, "product_name"));
            line.addProperty("count", count);
            line.addProperty("die_cut_id", J.str(item, "die_cut_id"));
            line.addProperty("unit_price", J.money(unit));
            line.addProperty("retail_price", J.money(retail));
            JsonObject photo = J.obj(item, "photo_edit_info");
            JsonObject pe = new JsonObject();
            pe.addProperty("photo_h", photo == null ? 0 : J.intv(photo, "photo_h", 0));
            pe.addProperty("photo_w", photo == null ? 0 : J.intv(photo, "photo_w", 0));
            pe.addProperty("fileName", photo == null ? "" : J.str(photo, "fileName"));
            line.add("photo_edit_info", pe);
            JsonObject text = J.obj(item, "text_edit_info");
            JsonObject te = new JsonObject();
            te.addProperty("font_color", text == null ? "" : J.str(text, "font_color"));
            te.addProperty("font_size", text == null ? 0 : J.intv(text, "font_size", 0));
            te.addProperty("txt", text == null ? J.str(design, "caption") : J.str(text, "txt"));
            line.add("text_edit_info", te);
            q.items.add(line);
            index++;
        }
        int level = parseInt(value(f, "shipping_service_level"), 1);
        JsonArray methods = J.arr(config.holidayCard(), "shipping_methods");
        if (methods != null && methods.size() > 0) {
            q.method = methods.get(0).getAsJsonObject();
            for (JsonElement m : methods) {
                if (J.intv(m.getAsJsonObject(), "shipping_service_level", 0) == level) {
                    q.method = m.getAsJsonObject();
                }
            }
        }
        q.shipping = J.cents(J.dbl(q.method, "amount", 0));
        q.tax = Math.round((q.subtotal + q.shipping) * J.dbl(config.holidayCard(), "tax_rate", 0));
        q.total = q.subtotal + q.shipping + q.tax;
        return q;
    }

    private static String value(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    private JsonObject previewReply(CardQuote q) {
        JsonObject prices = new JsonObject();
        prices.addProperty("subtotalorg", J.money(q.subtotalOrg));
        prices.addProperty("subtotal", J.money(q.subtotal));
        prices.addProperty("tax_exempt", 0);
        prices.addProperty("shipping_amt", J.money(q.shipping));
        prices.addProperty("total", J.money(q.total));
        prices.addProperty("sales_tax_rate", J.dbl(config.holidayCard(), "tax_rate", 0));
        prices.addProperty("shipping_discount", 0);
        prices.addProperty("extra_shipping", 0);
        prices.addProperty("tax_api", 0);
        prices.addProperty("total_without_tax", J.money(q.subtotal + q.shipping));
        prices.addProperty("is_limits_exceeded", 0);
        prices.addProperty("overlay_url", "");
        prices.addProperty("sales_tax", J.money(q.tax));
        prices.addProperty("county", "");
        prices.addProperty("discount", 0);
        prices.add("promo_info", new JsonArray());
        JsonObject o = J.ok();
        o.addProperty("ts", (int) (store.now() / 1000L));
        o.add("prices", prices);
        o.add("items", q.items.deepCopy());
        JsonArray methods = J.arr(config.holidayCard(), "shipping_methods");
        o.add("shippingMethods", methods == null ? new JsonArray() : methods.deepCopy());
        return o;
    }

    // ------------------------------------------------------------------ checkout

    private JsonObject checkout(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        Map<String, String> f = Orders.fields(r);
        CardQuote q = quote(f);
        JsonObject ship = J.parseObject(value(f, "shippingAddress").isEmpty() ? "{}" : value(f, "shippingAddress"));
        server.accounts.checkAddress(J.str(ship, "first_name"), J.str(ship, "last_name"), J.str(ship, "addr1"),
                J.str(ship, "city"), J.str(ship, "zip"));
        String cartId = value(f, "cart_id");
        for (JsonElement e : q.items) {
            String file = J.str(J.obj(e.getAsJsonObject(), "photo_edit_info"), "fileName");
            Store.Upload u = null;
            for (Store.Upload c : store.s.uploads.values()) {
                if (c.holiday && c.fileName.equals(file) && cartId.equals(c.cartID)) {
                    u = c;
                }
            }
            if (u == null) {
                throw new ApiError(ApiError.PHOTOS_MISSING, "Your card photo has not finished uploading. It will be uploaded again.", "Photos missing");
            }
        }
        Orders.Payment pay = server.orders.charge(f, a, q.total, "hc", null, r.base(), null);
        if (pay.webStep != null) {
            return pay.webStep;
        }
        Req.Part preview = r.files.get("Filedata");
        Order o = placeOrder(a, f, pay, preview == null ? null : preview.data);
        return payReply(o, a);
    }

    Order placeOrder(Account a, Map<String, String> f, Orders.Payment pay, byte[] preview) throws ApiError {
        CardQuote q = quote(f);
        Store.HcCart cart = store.s.hcCarts.get(value(f, "cart_id"));
        JsonObject ship = J.parseObject(value(f, "shippingAddress").isEmpty() ? "{}" : value(f, "shippingAddress"));
        Order o = new Order();
        o.number = store.s.nextOrderNumber++;
        o.id = "FP" + o.number;
        o.email = a.email;
        o.cartId = cart.id;
        o.created = store.now();
        o.date_ordered = J.dateTime(o.created);
        o.holiday = true;
        o.payType = pay.type;
        o.ccLast4 = pay.last4 == null ? "" : pay.last4;
        JsonObject address = new JsonObject();
        address.addProperty("firstName", J.str(ship, "first_name"));
        address.addProperty("lastName", J.str(ship, "last_name"));
        address.addProperty("address1", J.str(ship, "addr1"));
        address.addProperty("address2", J.str(ship, "addr2"));
        address.addProperty("city", J.str(ship, "city"));
        address.addProperty("zipCode", J.str(ship, "zip"));
        if (ship != null && ship.has("state")) {
            address.addProperty("state", J.str(ship, "state"));
        }
        o.address = address;
        o.addressId = server.accounts.addressFromCart(a, address).id;
        String[] days = J.str(q.method, "est_business_days").split("-");
        int min = days.length > 0 ? parseInt(days[0], 5) : 5;
        int max = days.length > 1 ? parseInt(days[1], min) : min;

        // Print-order view of the card order (history, detail).
        JsonObject quote = new JsonObject();
        quote.addProperty("subtotal", J.money(q.subtotal));
        quote.addProperty("subtotal_without_code", J.money(q.subtotal));
        quote.addProperty("tax", J.money(q.tax));
        quote.addProperty("tax_without_code", J.money(q.tax));
        quote.addProperty("shipping", J.money(q.shipping));
        quote.addProperty("shipping_without_code", J.money(q.shipping));
        quote.addProperty("voucher", 0.0);
        quote.addProperty("total", J.money(q.total));
        quote.addProperty("shipping_name", J.str(q.method, "caption"));
        JsonObject time = new JsonObject();
        time.addProperty("min", min);
        time.addProperty("max", max);
        quote.add("shipping_time", time);
        quote.addProperty("shipping_text", J.str(q.method, "caption") + ": " + J.str(q.method, "caption_est_business_days"));
        quote.addProperty("freeExceeded", 0);
        quote.addProperty("promoType", "");
        quote.addProperty("promoCode", "");
        quote.addProperty("promo_description", "");
        JsonObject lines = new JsonObject();
        int sort = 0;
        for (JsonElement e : q.items) {
            JsonObject it = e.getAsJsonObject();
            JsonObject line = new JsonObject();
            int count = J.intv(it, "count", 0);
            line.addProperty("free", 0);
            line.addProperty("qty", count);
            line.addProperty("price", J.dbl(it, "unit_price", 0));
            line.addProperty("discount_price", J.dbl(it, "unit_price", 0));
            line.addProperty("amount", J.money(J.cents(J.dbl(it, "unit_price", 0)) * count));
            line.addProperty("discount_amount", J.money(J.cents(J.dbl(it, "unit_price", 0)) * count));
            line.addProperty("voucher", 0.0);
            line.addProperty("upsold", false);
            line.addProperty("caption", J.str(it, "product_name"));
            line.addProperty("item_sort_index", sort++);
            lines.add("holiday_card_" + J.str(it, "design_id"), line);
        }
        quote.add("items", lines);
        o.quote = quote;

        // The card server's own orderInfo.
        JsonObject info = new JsonObject();
        info.addProperty("orderID", o.id);
        info.addProperty("total", J.money(q.total));
        info.addProperty("shipping", J.money(q.shipping));
        info.addProperty("shipping_without_code", J.money(q.shipping));
        info.addProperty("tax", J.money(q.tax));
        info.addProperty("subtotal", J.money(q.subtotal));
        info.addProperty("subtotalorg", J.money(q.subtotalOrg));
        info.addProperty("shipping_service_level", J.intv(q.method, "shipping_service_level", 1));
        info.addProperty("is_test", 0);
        info.addProperty("caption_shipping", J.str(q.method, "caption"));
        info.addProperty("caption_est_business_days", J.str(q.method, "caption_est_business_days"));
        info.addProperty("thank_you", "Thank you! Your cards are being printed.");
        JsonObject est = new JsonObject();
        est.addProperty("min", min);
        est.addProperty("max", max);
        info.add("estDeliveryDays", est);
        JsonArray items = new JsonArray();
        for (int i = 0; i < q.items.size(); i++) {
            JsonObject it = q.items.get(i).getAsJsonObject();
            JsonObject line = new JsonObject();
            int count = J.intv(it, "count", 0);
            line.addProperty("qty", count);
            line.addProperty("amount", J.money(J.cents(J.dbl(it, "unit_price", 0)) * count));
            line.addProperty("retail_price", J.dbl(it, "retail_price", 0));
            line.addProperty("design", J.str(it, "design_id"));
            line.addProperty("description", J.str(it, "product_name"));
            items.add(line);
        }
        info.add("items", items);
        info.add("promo_info", new JsonArray());
        o.holidayInfo = info;

        for (JsonElement e : q.items) {
            JsonObject item = new JsonObject();
            item.addProperty("itemID", J.str(J.obj(e.getAsJsonObject(), "photo_edit_info"), "fileName"));
            item.add("card", e);
            o.items.add(item);
        }
        for (Store.Upload u : store.s.uploads.values()) {
            if (u.holiday && cart.id.equals(u.cartID) && u.email == null) {
                u.email = a.email;
            }
        }
        cart.orderId = o.id;
        store.s.orders.put(o.id, o);
        a.last_order_no = o.id;
        if (preview != null && preview.length > 0) {
            try {
                File dir = new File(store.dir("orders"), o.id);
                dir.mkdirs();
                Files.write(new File(dir, "preview.jpg").toPath(), preview);
            } catch (IOException e) {
                System.err.println("shop-server: cannot save card preview: " + e);
            }
        }
        return o;
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    JsonObject payReply(Order o, Account a) {
        JsonObject reply = J.ok();
        reply.add("orderInfo", o.holidayInfo.deepCopy());
        reply.add("customerInfo", server.accounts.acct(a, null));
        return reply;
    }

    // ------------------------------------------------------------------ image.make_text

    /** A transparent PNG of the caption (text, color "#RRGGBB", size, align, leading). */
    private byte[] renderText(Req r) throws ApiError {
        String text = r.get("text");
        int size = Math.max(6, Math.min(400, parseInt(r.get("size"), 24)));
        Color color = parseColor(r.get("color"));
        String align = r.get("align").toLowerCase();
        int leading = parseInt(r.get("leading"), 0);
        String[] lines = text.isEmpty() ? new String[]{" "} : text.split("\r?\n|\\\\n");
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        int width = 1;
        for (String line : lines) {
            width = Math.max(width, fm.stringWidth(line));
        }
        int lineHeight = fm.getHeight() + leading;
        int height = Math.max(1, lineHeight * lines.length);
        pg.dispose();
        BufferedImage img = new BufferedImage(width + 4, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            int w = g.getFontMetrics().stringWidth(lines[i]);
            int x = align.startsWith("c") ? (width - w) / 2 : align.startsWith("r") ? width - w : 0;
            g.drawString(lines[i], x + 2, i * lineHeight + fm.getAscent());
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new ApiError(ApiError.BAD_INPUT, "The text could not be drawn.", "Holiday cards");
        }
    }

    static Color parseColor(String s) {
        String hex = s == null ? "" : s.trim().replace("#", "");
        try {
            if (hex.length() == 8) {
                long v = Long.parseLong(hex, 16);
                return new Color((int) ((v >> 16) & 0xff), (int) ((v >> 8) & 0xff), (int) (v & 0xff), (int) ((v >> 24) & 0xff));
            }
            if (hex.length() == 6) {
                return new Color(Integer.parseInt(hex, 16));
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        return Color.BLACK;
    }

    /** Cached generated pictures keyed by path, size and window (templates, banners, badges, overlays). */
    private final Map<String, byte[]> assets = new LinkedHashMap<String, byte[]>();

    /** An overlay has a window "x,y,w,h": a solid frame around it, clear where the app places the photo and caption. */
    synchronized byte[] asset(String path, int w, int h, String window) throws IOException {
        String key = path + "@" + w + "x" + h + "/" + window;
        byte[] cached = assets.get(key);
        if (cached != null) {
            return cached;
        }
        BufferedImage img = new BufferedImage(w, h, window.isEmpty() ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        float hue = (path.hashCode() & 0xffff) / 65535f;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        String label = window.isEmpty() ? new File(path).getName().replaceAll("\\.[a-z]+$", "") : "";
        int fontSize = Math.max(8, Math.min(w, h) / 10);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, Math.max(2, (w - fm.stringWidth(label)) / 2), (h + fm.getAscent()) / 2);
        if (!window.isEmpty()) {
            String[] r = window.split(",");
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] bytes = out.toByteArray();
        if (assets.size() > 200) {
            assets.clear();
        }
        assets.put(key, bytes);
        return bytes;
    }
}
