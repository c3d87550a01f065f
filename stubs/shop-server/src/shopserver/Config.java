// Stand-in for the app's shop server (not to be had here): Config of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;

/**
 * Stand-in for the app's shop server: its configuration (price table, shipping, promo codes,
 * perks, holiday-card catalogue and the raw preferences it serves), read from one JSON file.
 * <p>
 * The file is found in this order: {@code <dataDir>/preferences.json}, the system property
 * {@code shopserver.config}, {@code stubs/shop-server/data/preferences.json} under the working
 * directory or one of its parents, and the same path beside the compiled classes.
 */
final class Config {
    static final String FILE_NAME = "preferences.json";
    static final String SHIPPED_PATH = "stubs/shop-server/data/" + FILE_NAME;

    final JsonObject root;
    final File source;

    private Config(JsonObject root, File source) {
        this.root = root;
        this.source = source;
    }

    static Config load(File dataDir) throws IOException {
        File f = find(dataDir);
        if (f == null) {
            throw new IOException("shop-server: no " + FILE_NAME + " found (looked in " + dataDir
                    + ", -Dshopserver.config, ./" + SHIPPED_PATH + " and its parents)");
        }
        String text = new String(Files.readAllBytes(f.toPath()), Req.UTF8);
        JsonObject root = J.parseObject(text);
        if (root == null) {
            throw new IOException("shop-server: " + f + " is not a JSON object");
        }
        return new Config(root, f);
    }

    private static File find(File dataDir) {
        if (dataDir != null) {
            File own = new File(dataDir, FILE_NAME);
            if (own.isFile()) {
                return own;
            }
        }
        String prop = System.getProperty("shopserver.config");
        if (prop != null && new File(prop).isFile()) {
            return new File(prop);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, SHIPPED_PATH);
            if (f.isFile()) {
                return f;
            }
        }
        try {
            File classes = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File dir = classes; dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, SHIPPED_PATH);
                if (f.isFile()) {
                    return f;
                }
            }
        } catch (URISyntaxException e) {
            // fall through
        } catch (RuntimeException e) {
            // no code source (e.g. some class loaders)
        }
        return null;
    }

    JsonObject section(String key) {
        JsonObject o = J.obj(root, key);
        return o == null ? new JsonObject() : o;
    }

    JsonArray list(String key) {
        JsonArray a = J.arr(root, key);
        return a == null ? new JsonArray() : a;
    }

    int integer(String key, int def) {
        return J.intv(root, key, def);
    }

    double number(String key, double def) {
        return J.dbl(root, key, def);
    }

    String text(String key, String def) {
        String s = J.str(root, key);
        return s.isEmpty() ? def : s;
    }

    boolean flag(String key, boolean def) {
        return J.bool(root, key, def);
    }

    String freeSize() {
        return text("free_size", "4x6");
    }

    String currency() {
        return text("currency_symbol", "");
    }

    JsonObject priceTable() {
        return section("price_table");
    }

    JsonObject preferences() {
        return section("preferences");
    }

    JsonObject promoCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        for (java.util.Map.Entry<String, JsonElement> e : section("promo_codes").entrySet()) {
            if (e.getKey().equalsIgnoreCase(code.trim()) && e.getValue().isJsonObject()) {
                return e.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /** Unit price in cents of an add-on product, or -1 when the product is unknown. */
    long productPrice(String key) {
        JsonObject prices = section("product_prices");
        if (!prices.has(key)) {
            return -1;
        }
        return J.cents(J.dbl(prices, key, 0));
    }

    JsonObject shippingMethod(String method) {
        JsonObject s = section("shipping");
        JsonObject m = J.obj(s, method);
        if (m == null) {
            m = J.obj(s, "stdship");
        }
        return m == null ? new JsonObject() : m;
    }

    JsonObject holidayCard() {
        return section("holiday_card");
    }
}
