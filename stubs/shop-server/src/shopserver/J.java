// Stand-in for the app's shop server (not to be had here): J of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's shop server: small JSON and formatting helpers shared by the handlers.
 */
final class J {
    static final Gson GSON = new Gson();
    static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private J() {
    }

    static JsonElement parse(String text) {
        return new JsonParser().parse(text);
    }

    static JsonObject parseObject(String text) {
        JsonElement e = parse(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    /** The string value of a key, "" when missing or null; numbers and booleans as text. */
    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return e.toString();
    }

    static int intv(JsonObject o, String key, int def) {
        String s = str(o, key);
        if (s.isEmpty()) {
            return def;
        }
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            if ("true".equalsIgnoreCase(s)) {
                return 1;
            }
            return def;
        }
    }

    static double dbl(JsonObject o, String key, double def) {
        String s = str(o, key);
        if (s.isEmpty()) {
            return def;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        String s = str(o, key);
        if (s.isEmpty()) {
            return def;
        }
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
    }

    static JsonObject obj(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonObject()) {
            return null;
        }
        return o.getAsJsonObject(key);
    }

    static JsonArray arr(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonArray()) {
            return null;
        }
        return o.getAsJsonArray(key);
    }

    /** Cents from a decimal amount, rounded half up. */
    static long cents(double amount) {
        return Math.round(amount * 100.0);
    }

    static double money(long cents) {
        return cents / 100.0;
    }

    static String moneyText(long cents, String symbol) {
        return String.format(Locale.US, "%d,%02d %s", cents / 100, Math.abs(cents % 100), symbol).trim();
    }

    static String dateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** The upload time as the app reads it back (Cart, HolidayCardCart). */
    static String uploadTime(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }

    static String dateLong(long millis) {
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(millis));
    }

    static String dateShort(long millis) {
        return new SimpleDateFormat("MM/dd", Locale.US).format(new Date(millis));
    }

    /** A deep copy with every string "{base}..." given the server's own base URL. */
    static JsonElement withBase(JsonElement e, String base) {
        if (e == null || e.isJsonNull()) {
            return e;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isString() && p.getAsString().contains("{base}")) {
                return new JsonPrimitive(p.getAsString().replace("{base}", base));
            }
            return p;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement c : e.getAsJsonArray()) {
                out.add(withBase(c, base));
            }
            return out;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            out.add(en.getKey(), withBase(en.getValue(), base));
        }
        return out;
    }
}
