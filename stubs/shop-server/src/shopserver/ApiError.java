// Stand-in for the app's shop server (not to be had here): ApiError of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app's shop server: a failed call, answered as
 * {"result":false,"error":code,"message":...,"title":...} (always with HTTP 200).
 */
final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    /** Codes the app checks. */
    static final int BAD_INPUT = 1;
    static final int LOGIN_FAILED = 2;
    static final int SESSION = 3;
    static final int NOT_FOUND = 4;
    static final int PROMO_USED = 5;
    static final int PRICES_CHANGED = 10;
    static final int PHOTOS_MISSING = 11;
    static final int PAYMENT = 12;
    static final int UPLOAD_DAMAGED = 13;
    static final int HC_CART = 15;
    static final int EMAIL_EXISTS = 16;
    static final int SELF_SERVICE = 19;
    static final int NEED_EMAIL = 25;
    static final int PROMO_INVALID = 26;
    static final int UNKNOWN_METHOD = 99;

    final int code;
    final String title;
    final JsonObject extra = new JsonObject();

    ApiError(int code, String message) {
        this(code, message, "");
    }

    ApiError(int code, String message, String title) {
        super(message);
        this.code = code;
        this.title = title;
    }

    ApiError with(String key, JsonElement value) {
        extra.add(key, value);
        return this;
    }

    ApiError with(String key, String value) {
        extra.addProperty(key, value);
        return this;
    }

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("error", code);
        o.addProperty("message", getMessage() == null ? "" : getMessage());
        if (title != null && !title.isEmpty()) {
            o.addProperty("title", title);
        }
        for (java.util.Map.Entry<String, JsonElement> e : extra.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }
}
