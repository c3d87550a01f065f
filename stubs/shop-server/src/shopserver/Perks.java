// Stand-in for the app's shop server (not to be had here): Perks of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import shopserver.Store.Account;

/**
 * Stand-in for the app's shop server: rewards (perks earned by orders, prints, shares and
 * invites, redeemed for free prints), invite-and-earn shares, the bonus history, and the
 * "my deals" offers.
 */
final class Perks {
    private final ShopServer server;
    private final Store store;
    private final Config config;

    Perks(ShopServer server) {
        this.server = server;
        this.store = server.store;
        this.config = server.config;
    }

    void register() {
        server.method("perks.get_locked_and_earned", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return rewards(r);
            }
        });
        server.method("perks.redeem_reward", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return redeem(r);
            }
        });
        server.method("customer.shared", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return shared(r);
            }
        });
        server.method("customer.earn_history", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return earnHistory(r);
            }
        });
        server.method("site.get_mydeals_drawer", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = server.accounts.optional(r);
                JsonObject deals = new JsonObject();
                deals.add("list", myDeals(r.base()));
                String photo = "";
                if (a != null) {
                    for (Store.Upload u : store.s.uploads.values()) {
                        if (a.email.equals(u.email) && !u.holiday) {
                            photo = server.uploads.photoUrl(u, r.base());
                        }
                    }
                }
                deals.addProperty("photoUrl", photo);
                deals.addProperty("mydeals_theme", "normal");
                JsonObject o = J.ok();
                o.add("mydeals", deals);
                return o;
            }
        });
    }

    JsonArray myDeals(String base) {
        JsonArray out = new JsonArray();
        for (JsonElement e : config.list("mydeals")) {
            JsonObject deal = J.withBase(e, base).getAsJsonObject();
            JsonArray products = J.arr(deal, "products");
            if (products != null && products.size() > 0 && !deal.has("item_price")) {
                long price = config.productPrice(products.get(0).getAsString());
                if (price >= 0) {
                    deal.addProperty("item_price", J.moneyText(price, config.currency()));
                }
            }
            out.add(deal);
        }
        return out;
    }

    // ------------------------------------------------------------------ rewards

    private int progress(Account a, String what) {
        if ("orders".equals(what)) {
            int n = 0;
            for (Store.Order o : store.s.orders.values()) {
                if (a.email.equals(o.email) && !o.cancelled) {
                    n++;
                }
            }
            return n;
        }
        if ("prints".equals(what)) {
            return a.prints_ordered;
        }
        if ("shares".equals(what)) {
            return a.sharedTargets.size();
        }
        if ("invites".equals(what)) {
            return a.invites;
        }
        return 0;
    }

    private boolean earned(Account a, JsonObject perk) {
        JsonObject cond = J.obj(perk, "condition");
        if (cond == null) {
            return true;
        }
        for (String key : cond.keySet()) {
            if (progress(a, key) < J.intv(cond, key, 0)) {
                return false;
            }
        }
        return true;
    }

    private JsonObject rewards(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        JsonArray available = new JsonArray();
        JsonArray redeemed = new JsonArray();
        for (JsonElement e : config.list("perks")) {
            JsonObject def = e.getAsJsonObject();
            String id = J.str(def, "perk_id");
            boolean isEarned = earned(a, def);
            if (isEarned && !a.perksEarned.containsKey(id)) {
                a.perksEarned.put(id, J.dateTime(store.now()));
            }
            JsonObject p = J.withBase(def, r.base()).getAsJsonObject();
            p.remove("condition");
            p.addProperty("count", 1);
            p.addProperty("is_locked", isEarned ? "0" : "1");
            p.addProperty("is_earned", isEarned ? "1" : "0");
            boolean isRedeemed = a.perksRedeemed.containsKey(id);
            p.addProperty("is_redeemed", isRedeemed ? "1" : "0");
            p.addProperty("show_new", isEarned && !isRedeemed ? "1" : "0");
            p.addProperty("date_accomplished", isEarned ? a.perksEarned.get(id) : "");
            p.addProperty("date_redeemed", isRedeemed ? a.perksRedeemed.get(id) : "");
            if (!p.has("button")) {
                p.addProperty("button", isEarned && !isRedeemed ? 1 : 0);
            } else if (!isEarned || isRedeemed) {
                p.addProperty("button", 0);
            }
            (isRedeemed ? redeemed : available).add(p);
        }
        JsonObject o = J.ok();
        o.add("available", available);
        o.add("redeemed", redeemed);
        return o;
    }

    private JsonObject redeem(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        String id = r.get("perk_id");
        JsonObject def = null;
        for (JsonElement e : config.list("perks")) {
            if (J.str(e.getAsJsonObject(), "perk_id").equals(id)) {
                def = e.getAsJsonObject();
            }
        }
        if (def == null) {
            throw new ApiError(ApiError.NOT_FOUND, "This reward does not exist.", "Rewards");
        }
        if (!earned(a, def)) {
            throw new ApiError(ApiError.BAD_INPUT, "You have not earned this reward yet.", "Rewards");
        }
        if (a.perksRedeemed.containsKey(id)) {
            throw new ApiError(ApiError.BAD_INPUT, "You have already redeemed this reward.", "Rewards");
        }
        a.perksRedeemed.put(id, J.dateTime(store.now()));
        int prints = J.intv(def, "val", 0);
        if (J.intv(def, "type", 1) == 1 && prints > 0) {
            a.bonusFree += prints;
            server.accounts.addHistory(a, "REWARD", J.str(def, "name"), prints,
                    "Reward \"" + J.str(def, "badge_name") + "\": " + prints + " free prints");
        }
        JsonObject o = J.ok();
        o.addProperty("message", prints > 0 ? "You got " + prints + " free prints." : "Reward redeemed.");
        o.add("customerInfo", server.accounts.acct(a, null));
        return o;
    }

    // ------------------------------------------------------------------ invite & earn

    private JsonObject shared(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        String target = r.get("target").trim().toUpperCase();
        if (target.isEmpty()) {
            throw new ApiError(ApiError.BAD_INPUT, "Where did you share?", "Invite friends");
        }
        JsonObject extra = new JsonObject();
        if (!a.sharedTargets.contains(target)) {
            a.sharedTargets.add(target);
            int bonus = config.integer("share_bonus", 5);
            if (bonus > 0) {
                a.bonusFree += bonus;
                a.share_earn_num += bonus;
                server.accounts.addHistory(a, "SHARE", target, bonus, "Shared on " + target + ": " + bonus + " free prints");
                extra.addProperty("message", "Thanks for sharing! You earned " + bonus + " free prints.");
            }
        }
        JsonObject o = server.accounts.acct(a, r.sessionKey());
        for (String k : extra.keySet()) {
            o.add(k, extra.get(k));
        }
        return o;
    }

    private JsonObject earnHistory(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        JsonArray list = new JsonArray();
        List<Store.History> h = a.history;
        for (int i = h.size() - 1; i >= 0; i--) {
            Store.History e = h.get(i);
            JsonObject raw = new JsonObject();
            raw.addProperty("type", e.type);
            raw.addProperty("target", e.target);
            raw.addProperty("number", e.number);
            raw.addProperty("expired", e.expired);
            JsonObject item = new JsonObject();
            item.addProperty("date", e.date);
            item.addProperty("description", e.description);
            item.addProperty("number", e.number);
            item.addProperty("target", e.target);
            item.addProperty("type", e.type);
            item.add("raw", raw);
            list.add(item);
        }
        JsonObject o = J.ok();
        o.add("historyList", list);
        return o;
    }
}
