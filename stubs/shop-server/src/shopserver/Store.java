// Stand-in for the app's shop server (not to be had here): Store of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's shop server: all of its state, kept in memory and written to
 * {@code <dataDir>/state.json} after every change (uploaded files live in
 * {@code <dataDir>/uploads/}, order carts and previews in {@code <dataDir>/orders/}).
 */
final class Store {

    static final class Session {
        String email;
        long created;
    }

    static final class Address {
        String id;
        String first_name;
        String last_name;
        String addr1;
        String addr2;
        String via;
        String numero_civico;
        String city;
        String county;
        String state;
        String zip;
        String phone;
        String referredFromId;
        String referredFromOtherText;
        String is_default = "0";
        long last_used;
    }

    static final class History {
        String date;
        String type;
        String target;
        String number;
        String description;
        boolean expired;
    }

    static final class Account {
        String email;
        String first_name = "";
        String last_name = "";
        String phone = "";
        String passwordSalt;
        String passwordHash;
        String facebook_id;
        String google_token;
        String invite_code;
        String ref_invite_code;
        String date_created;
        String customer_avatar;
        String email_verify_status = "email_verify_needed";
        String resetToken;
        int monthlyFreeLeft;
        String freeMonth;
        int bonusFree;
        int share_earn_num;
        int free_photo_printed;
        int prints_ordered;
        int remain_reprint_count;
        String last_order_no;
        String cc_last4;
        String cc_exp;
        String recharge_agreement_id;
        boolean remembered_for_user;
        Map<String, String> elv;
        Set<String> usedPromoCodes = new LinkedHashSet<String>();
        Set<String> sharedTargets = new LinkedHashSet<String>();
        int invites;
        Map<String, String> perksEarned = new LinkedHashMap<String, String>();
        Map<String, String> perksRedeemed = new LinkedHashMap<String, String>();
        Map<String, String> pcuChoices = new LinkedHashMap<String, String>();
        List<History> history = new ArrayList<History>();
        List<Address> addresses = new ArrayList<Address>();
        int nextAddressId = 1;
    }

    static final class Reprint {
        int attempt;
        String created;
        long createdMillis;
        String addressId;
        List<String> optionIds = new ArrayList<String>();
    }

    static final class Order {
        String id;
        long number;
        String email;
        String cartId;
        long created;
        String date_ordered;
        String shipMethod;
        String addressId;
        JsonObject address;
        /** Priced lines, totals and shipping as the app reads them (orderInfo shape). */
        JsonObject quote;
        /** The cart items (from the uploaded cart file), add-ons included. */
        List<JsonObject> items = new ArrayList<JsonObject>();
        int freeUsed;
        String payType;
        String ccLast4 = "";
        String promoCode = "";
        String promoType = "";
        boolean cancelled;
        String cancelReason;
        long cancelledAt;
        boolean upsellDeclined;
        String origOrder;
        boolean holiday;
        JsonObject holidayInfo;
        List<Reprint> reprints = new ArrayList<Reprint>();
        List<String> reprintedOptions = new ArrayList<String>();
    }

    static final class Upload {
        String id;
        String itemID;
        String fileName;
        String cartID;
        String email;
        String device;
        String path;
        long size;
        int width;
        int height;
        String datetime;
        long created;
        String photoCreateTime;
        String source;
        boolean holiday;
    }

    static final class PayAttempt {
        String id;
        String kind;
        String method;
        String email;
        long created;
        JsonObject cart;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String doneOrderId;
        boolean cancelled;
        /** The shop's address as the app reached it; the payment pages send the customer back there. */
        String shopBase;
    }

    static final class HcCart {
        String id;
        String cookie;
        String email;
        String device;
        long created;
        String orderId;
    }

    static final class Device {
        String id;
        String app;
        String firstSeen;
        String lastSeen;
        String push = "";
        String pushToken = "";
        int launches;
        /** The last push message sent to this device (ShopServer.sendPush), answered by site.register. */
        JsonObject lastPush;
    }

    /** Everything that is saved. */
    static final class State {
        Map<String, Account> accounts = new LinkedHashMap<String, Account>();
        Map<String, Session> sessions = new LinkedHashMap<String, Session>();
        Map<String, String> expiredSessions = new LinkedHashMap<String, String>();
        Map<String, Order> orders = new LinkedHashMap<String, Order>();
        Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
        Map<String, PayAttempt> payAttempts = new LinkedHashMap<String, PayAttempt>();
        Map<String, HcCart> hcCarts = new LinkedHashMap<String, HcCart>();
        Map<String, Device> devices = new LinkedHashMap<String, Device>();
        Set<String> restartedCarts = new LinkedHashSet<String>();
        List<JsonObject> feedback = new ArrayList<JsonObject>();
        long nextOrderNumber = 1001;
        long nextUploadNumber = 1;
        long clockOffset;
    }

    final File dataDir;
    final File stateFile;
    State s;

    Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("shop-server: cannot create data dir " + dataDir);
        }
        this.stateFile = new File(dataDir, "state.json");
        if (stateFile.isFile()) {
            String text = new String(Files.readAllBytes(stateFile.toPath()), Req.UTF8);
            s = J.GSON.fromJson(text, State.class);
        }
        if (s == null) {
            s = new State();
        }
    }

    long now() {
        return System.currentTimeMillis() + s.clockOffset;
    }

    File dir(String name) {
        File d = new File(dataDir, name);
        if (!d.isDirectory()) {
            d.mkdirs();
        }
        return d;
    }

    void save() {
        try {
            File tmp = new File(dataDir, "state.json.tmp");
            Files.write(tmp.toPath(), J.PRETTY.toJson(s).getBytes(Req.UTF8));
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("shop-server: cannot save state: " + e);
        }
    }

    Account account(String email) {
        return email == null ? null : s.accounts.get(email.trim().toLowerCase());
    }

    Order order(String id) {
        if (id == null) {
            return null;
        }
        String key = id.trim();
        Order o = s.orders.get(key);
        if (o == null && !key.toUpperCase().startsWith("FP")) {
            o = s.orders.get("FP" + key);
        }
        return o;
    }
}
