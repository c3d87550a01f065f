// Stand-in for the app's shop server (not to be had here): ShopServer of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the app's shop server (the backend behind {@code POST <base>/api/?_method=ns.verb}).
 * A small working replacement on the JDK's HTTP server, bound to 127.0.0.1 only: accounts and
 * sessions, addresses, preferences and prices from its own config file, photo uploads, checkout
 * and orders, rewards, invites, albums, the holiday-card sub-API and the static pages.
 * <p>
 * In-process: {@code ShopServer.start(dataDir)} (free port), {@link #port()}, {@link #baseHost()},
 * {@link #stop()}. Standalone: {@code java shopserver.ShopServer [port] [dataDir]}.
 * <p>
 * Billing stand-in: every charge (card, stored card, wallet, bank debit, approved web payment)
 * is DECLINED unless {@link #setCardChargeSucceeds(boolean)} was called with true.
 * Orders whose total is zero need no charge.
 */
public final class ShopServer {

    static {
        // Pictures (thumbnails, text captions, placeholder art) are drawn without a display.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private static volatile boolean cardChargeSucceeds = false;

    /** The billing stand-in's answer for every charge; false (declined) until a test sets it. */
    public static void setCardChargeSucceeds(boolean succeeds) {
        cardChargeSucceeds = succeeds;
    }

    public static boolean cardChargeSucceeds() {
        return cardChargeSucceeds;
    }

    interface Handler {
        JsonObject handle(Req r) throws ApiError;
    }

    final Store store;
    final Config config;
    final Accounts accounts;
    final Pricing pricing;
    final Orders orders;
    final Uploads uploads;
    final Perks perks;
    final HolidayCards holidayCards;
    final Pages pages;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Handler> locked = new HashMap<String, Handler>();
    private final Map<String, Handler> unlocked = new HashMap<String, Handler>();
    private final List<String> callLog = Collections.synchronizedList(new ArrayList<String>());
    private int pushCount;

    private ShopServer(File dataDir, int port) throws IOException {
        this.store = new Store(dataDir);
        this.config = Config.load(dataDir);
        this.accounts = new Accounts(this);
        this.pricing = new Pricing(this);
        this.orders = new Orders(this);
        this.uploads = new Uploads(this);
        this.perks = new Perks(this);
        this.holidayCards = new HolidayCards(this);
        this.pages = new Pages(this);
        accounts.register();
        orders.register();
        uploads.register();
        perks.register();
        holidayCards.register();
        registerTrackingOnly();

        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "shop-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    /** Starts a server on a free loopback port, keeping its data in dataDir. */
    public static ShopServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    public static ShopServer start(File dataDir, int port) throws IOException {
        return new ShopServer(dataDir, port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port", the host the app's server setting takes. */
    public String baseHost() {
        return "127.0.0.1:" + port();
    }

    public File dataDir() {
        return store.dataDir;
    }

    /** The _method names received so far, in order (tracking calls included). */
    public List<String> callLog() {
        synchronized (callLog) {
            return new ArrayList<String>(callLog);
        }
    }

    /**
     * The add-on offered after each order from now on (post_upsell "products" of the config's offer; the
     * first is the default), as the shop's campaign setting would pick it.
     */
    public void offerAddOn(String... skus) {
        synchronized (store) {
            JsonObject cfg = config.section("post_upsell");
            config.root.add("post_upsell", cfg);
            JsonObject offer = J.obj(cfg, "offer") == null ? new JsonObject() : J.obj(cfg, "offer");
            com.google.gson.JsonArray products = new com.google.gson.JsonArray();
            for (String s : skus) {
                products.add(s);
            }
            offer.add("products", products);
            offer.addProperty("default", skus[0]);
            cfg.add("offer", offer);
        }
    }

    /** One switch of the preferences the shop serves from now on (site.get_preferences, e.g. fp_facedetection_on). */
    public void setPreference(String key, boolean on) {
        synchronized (store) {
            JsonObject prefs = config.preferences();
            config.root.add("preferences", prefs);
            prefs.addProperty(key, on);
        }
    }

    /**
     * Push stand-in: the shop sends a push message (data keys as the app reads them: message, type,
     * order_id, promo_code, push_uri, mc, dlg...) to the device that registered this push token
     * (site.register_push). A msg_id and ts are added when missing. The message is kept as the
     * device's last push, which its next site.register answers as "last_push". Returns the data
     * payload the push service delivers, or null when no device has that token.
     */
    public Map<String, String> sendPush(String pushToken, Map<String, String> data) {
        synchronized (store) {
            Store.Device device = null;
            for (Store.Device d : store.s.devices.values()) {
                if (!pushToken.isEmpty() && pushToken.equals(d.pushToken)) {
                    device = d;
                }
            }
            if (device == null) {
                return null;
            }
            Map<String, String> message = new LinkedHashMap<String, String>(data);
            if (!message.containsKey("msg_id")) {
                message.put("msg_id", "msg-" + store.now() + "-" + (++pushCount));
            }
            if (!message.containsKey("ts")) {
                message.put("ts", String.valueOf(store.now() / 1000L));
            }
            JsonObject last = new JsonObject();
            for (Map.Entry<String, String> e : message.entrySet()) {
                last.addProperty(e.getKey(), e.getValue());
            }
            device.lastPush = last;
            store.save();
            return message;
        }
    }

    /** Moves the server's clock forward (order states follow the clock: printing, shipped, delivered). */
    public void advanceClock(long millis) {
        synchronized (store) {
            store.s.clockOffset += millis;
            store.save();
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (store) {
            store.save();
        }
    }

    /** Args: [port] [dataDir]; defaults 8080 and ./shop-server-data. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "shop-server-data");
        ShopServer s = start(dir, port);
        System.out.println("shop-server listening on http://" + s.baseHost() + "/ (data: "
                + dir.getAbsolutePath() + ", config: " + s.config.source + ")");
        System.out.println("billing stand-in: card charges are declined");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    void method(String name, Handler h) {
        locked.put(name, h);
    }

    /** For handlers that do slow work (downloads, image decoding) before they lock the store. */
    void methodUnlocked(String name, Handler h) {
        unlocked.put(name, h);
    }

    private void registerTrackingOnly() {
        String[] names = {
                "site.track_events", "site.promo_overlay_displayed", "site.deeplink_tracking",
                "prints.mydeals_tracking", "site.track_drawer_partner_impression",
                "site.track_drawer_partner_click", "site.get_select_photo_numbers",
                "customer.holidaycard_view_tracking", "customer.tracking_deeplink_opentime",
                "customer.tracking_invalid_card", "customer.track_address_verification_ab",
                "customer.write_smartystreets_log", "perks.customer_viewed", "perks.customer_viewed_ie",
                "perks.customer_tapped_invite_button", "perks.register_module", "site.open_sign_up",
                "site.push_notification_echo", "site.register_facebook", "site.register_social_token",
                "site.upload_facebook_email", "site.upload_google_email", "site.register_snapfish"
        };
        for (String n : names) {
            method(n, new Handler() {
                @Override
                public JsonObject handle(Req r) {
                    return J.ok();
                }
            });
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = Req.read(ex, baseHost());
            String path = r.path;
            if (path.equals("/api") || path.startsWith("/api/")) {
                sendJson(ex, api(r));
            } else {
                Pages.Reply reply = pages.serve(r);
                send(ex, reply.status, reply.contentType, reply.body);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            ApiError e = new ApiError(ApiError.BAD_INPUT, "Server error: " + t);
            sendJson(ex, e.toJson());
        } finally {
            ex.close();
        }
    }

    JsonObject api(Req r) {
        String name = r.method();
        callLog.add(name);
        try {
            if (name.isEmpty()) {
                throw new ApiError(ApiError.UNKNOWN_METHOD, "Missing _method.");
            }
            Handler h = unlocked.get(name);
            if (h != null) {
                return h.handle(r);
            }
            h = locked.get(name);
            if (h == null) {
                throw new ApiError(ApiError.UNKNOWN_METHOD, "Unknown method: " + name);
            }
            synchronized (store) {
                try {
                    return h.handle(r);
                } finally {
                    store.save();
                }
            }
        } catch (ApiError e) {
            return e.toJson();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new ApiError(ApiError.BAD_INPUT, "Server error: " + e).toJson();
        }
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", J.GSON.toJson(o).getBytes(Req.UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
