// Stand-in for the app's shop server (not to be had here): Pages of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the app's shop server: everything that is not /api/ — the in-app static pages
 * (/services/inapp/&lt;page&gt;), the browser-info page for 3-D Secure
 * (/services/webview_info.php), the web-payment auth and return pages (/services/webpay/),
 * uploaded photos (/photos/), avatars (/avatars/), card previews (/orders/) and generated
 * pictures for templates, banners and badges (/assets/).
 */
final class Pages {

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final ShopServer server;
    private final Store store;

    Pages(ShopServer server) {
        this.server = server;
        this.store = server.store;
    }

    Reply serve(Req r) throws IOException {
        String path = r.path;
        if (path.startsWith("/services/inapp/")) {
            return html(200, staticPage(path.substring("/services/inapp/".length()), r));
        }
        if (path.equals("/services/webview_info.php")) {
            JsonObject o = J.ok();
            o.addProperty("acceptHeader", r.header("accept").isEmpty() ? "text/html" : r.header("accept"));
            o.addProperty("userAgent", r.header("user-agent"));
            return new Reply(200, "text/html; charset=utf-8", J.GSON.toJson(o).getBytes(Req.UTF8));
        }
        if (path.startsWith("/services/webpay/")) {
            return webPay(path.substring("/services/webpay/".length()), r);
        }
        if (path.startsWith("/photos/")) {
            byte[] data = server.uploads.photo(path.substring("/photos/".length()), r.get("size"));
            return data == null ? notFound() : new Reply(200, imageType(data), data);
        }
        if (path.startsWith("/avatars/")) {
            return file(new File(store.dir("avatars"), new File(path).getName()));
        }
        if (path.startsWith("/orders/") && path.endsWith("/preview.jpg")) {
            String id = path.substring("/orders/".length(), path.length() - "/preview.jpg".length());
            return file(new File(new File(store.dir("orders"), new File(id).getName()), "preview.jpg"));
        }
        if (path.startsWith("/fonts/")) {
            // Caption fonts of the add-on templates: the machine's own fonts (Debian's fonts-dejavu-core).
            File f = new File("/usr/share/fonts/truetype/dejavu", new File(path).getName());
            return f.isFile() ? new Reply(200, "font/ttf", Files.readAllBytes(f.toPath())) : notFound();
        }
        if (path.startsWith("/assets/")) {
            int w = clamp(r.get("w"), 400);
            int h = clamp(r.get("h"), w);
            return new Reply(200, "image/png", server.holidayCards.asset(path, w, h, r.get("window")));
        }
        if (path.equals("/") || path.isEmpty()) {
            return html(200, page("Shop server stand-in", "<p>Local shop server. The app calls POST /api/?_method=&lt;name&gt;.</p>"));
        }
        return notFound();
    }

    private static int clamp(String s, int def) {
        try {
            return Math.max(1, Math.min(2000, Integer.parseInt(s.trim())));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private Reply file(File f) throws IOException {
        if (!f.isFile()) {
            return notFound();
        }
        byte[] data = Files.readAllBytes(f.toPath());
        return new Reply(200, imageType(data), data);
    }

    /** The picture type from its first bytes (uploads keep the name the app gave them). */
    private static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (d.length > 2 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        if (d.length > 11 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E') {
            return "image/webp";
        }
        return "application/octet-stream";
    }

    private static Reply notFound() {
        return html(404, page("Not found", "<p>Nothing here.</p>"));
    }

    private static Reply html(int status, String html) {
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(Req.UTF8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private String staticPage(String name, Req r) {
        if (name.equals("terms.php")) {
            return page("Terms of use", "<p>By ordering you agree to pay the prices shown in the cart, shipping included.</p>");
        }
        if (name.equals("privacy_policy.php")) {
            return page("Privacy policy", "<p>Your photos are used only to print your orders.</p>");
        }
        if (name.equals("FAQs.php")) {
            return page("Questions and answers", "<p><b>How many free prints do I get?</b> "
                    + server.config.integer("monthly_free_prints", 45) + " prints of the free size each month; you pay shipping.</p>");
        }
        if (name.equals("impressum.php")) {
            return page("Imprint", "<p>Local test shop.</p>");
        }
        if (name.equals("cpr.php")) {
            return page("Copyright", "<p>Only order photos you have the right to print.</p>");
        }
        if (name.equals("invite_earn_info.php")) {
            JsonObject bonus = server.config.section("invite_bonus");
            return page("Invite friends", "<p>Every friend who joins with your code gets " + J.intv(bonus, "invitee", 10)
                    + " free prints, and you get " + J.intv(bonus, "inviter", 10) + ".</p>");
        }
        if (name.equals("overlay_info.php") || name.equals("overlay_info_new.php")) {
            JsonObject ship = server.config.shippingMethod("stdship");
            JsonObject first = J.arr(ship, "prices").get(0).getAsJsonObject();
            return page("How it works", "<p>Pick your photos and get " + server.config.integer("monthly_free_prints", 45)
                    + " prints free every month.</p><p>You pay only shipping: " + esc(J.str(ship, "name")) + " from "
                    + esc(J.moneyText(J.cents(J.dbl(first, "price", 0)), server.config.currency()))
                    + ", delivered in " + J.intv(ship, "min_days", 5) + "-" + J.intv(ship, "max_days", 10) + " days.</p>");
        }
        if (name.equals("promo_overlay.php")) {
            String code = r.get("promo");
            JsonObject promo = server.config.promoCode(code);
            String what = promo == null ? "" : J.str(promo, "description");
            return page("Special offer", "<p>Use the code <b>" + esc(code) + "</b> at checkout. " + esc(what) + "</p>"
                    + "<p><a href=\"" + esc(r.base() + "/services/inapp/terms.php") + "\">Offer terms</a></p>"
                    + "<p><a href=\"freeprintsapp://exit\">No thanks</a></p>");
        }
        if (name.equals("reminder.php")) {
            return page("Pick your photos", "<p>Pick at least 10 photos to make the most of your free prints.</p>");
        }
        if (name.equals("tracking_order.php")) {
            Store.Order o;
            synchronized (store) {
                o = store.order(r.get("orderID"));
            }
            if (o == null) {
                return page("Track your order", "<p>We found no order " + esc(r.get("orderID")) + ".</p>");
            }
            int state = server.orders.state(o);
            String status = state == Orders.CANCELLED ? "cancelled" : state == Orders.SHIPPED ? "shipped" : "being printed";
            return page("Track your order", "<p>Order " + esc(o.id) + " is " + status + ".</p><p>Tracking number: "
                    + esc(r.get("deliveryNo")) + "</p>");
        }
        return page("Page not found", "<p>No page " + esc(name) + ".</p>");
    }

    private Reply webPay(String page, Req r) {
        String attempt = r.get("pay_attempt");
        if (page.equals("auth.php")) {
            String method = r.get("method");
            Store.PayAttempt p;
            synchronized (store) {
                p = store.s.payAttempts.get(attempt);
            }
            String base = (p != null && p.shopBase != null ? p.shopBase : r.base()) + "/services/webpay/";
            return html(200, page("Pay with " + method + " (stand-in)",
                    "<p>Payment " + esc(attempt) + "</p>"
                            + "<p><a id=\"approve\" href=\"" + esc(base + "return.php?pay_attempt=" + attempt) + "\">Approve payment</a></p>"
                            + "<p><a id=\"cancel\" href=\"" + esc(base + "paypal_cancel.php?pay_attempt=" + attempt) + "\">Cancel</a></p>"));
        }
        boolean approve = page.equals("return.php");
        if (!approve && !page.equals("paypal_cancel.php")) {
            return notFound();
        }
        JsonObject reply;
        synchronized (store) {
            try {
                reply = server.orders.completeWebPay(attempt, approve, r.base());
            } catch (ApiError e) {
                reply = e.toJson();
            } finally {
                store.save();
            }
        }
        // The page's body is the JSON answer: the app reads it from the WebView (3-D Secure) or fetches it.
        return new Reply(200, "text/html; charset=utf-8", J.GSON.toJson(reply).getBytes(Req.UTF8));
    }
}
