// Stand-in for the app's shop server (not to be had here): Accounts of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import shopserver.Store.Account;

/**
 * Stand-in for the app's shop server: accounts, passwords, session keys, social sign-in,
 * addresses, device registration with its promo overlay, and the account object (ACCT) the app
 * stores whole.
 */
final class Accounts {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * One generator serves session keys, password salts, reset tokens and the digits of invite
     * codes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ShopServer server;
    private final Store store;
    private final Config config;

    /**
     * Takes the store and config from the server, so the server must have both set before it
     * builds Accounts.
     */
    Accounts(ShopServer server) {
        this.server = server;
        this.store = server.store;
        this.config = server.config;
    }

    /**
     * Binds each API method name to a handler on the server. Each handler either returns the reply
     * object or throws ApiError; those that call require fail with the session error before they
     * change anything.
     */
    void register() {
        server.method("account.create", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return create(r);
            }
        });
        server.method("account.login", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return login(r);
            }
        });
        server.method("site.generate_session_key", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return generateSessionKey(r);
            }
        });
        server.method("account.forgot_password", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return forgotPassword(r);
            }
        });
        server.method("customer.get_info", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = require(r);
                return acct(a, r.sessionKey());
            }
        });
        server.method("customer.change_info", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return changeInfo(r);
            }
        });
        server.method("customer.resend_email_verification", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = require(r);
                // Only the status changes here; the reply is the full account object with a title
                // and message added, so the app can refresh the account and show the notice from
                // one reply.
                a.email_verify_status = "email_verify_sent";
                JsonObject o = acct(a, r.sessionKey());
                o.addProperty("title", "Email sent");
                o.addProperty("message", "We sent a verification link to " + a.email + ".");
                return o;
            }
        });
        server.method("customer.logout", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = require(r);
                // The key is moved into expiredSessions rather than forgotten, so a later call
                // with it gets the session error that carries the email (see optional). Because
                // require already passed, s is normally present; a.email is the fallback when it
                // is not.
                Store.Session s = store.s.sessions.remove(r.sessionKey());
                store.s.expiredSessions.put(r.sessionKey(), s == null ? a.email : s.email);
                JsonObject o = J.ok();
                o.addProperty("message", "You are signed out.");
                return o;
            }
        });
        server.method("customer.get_all_addresses", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = require(r);
                JsonObject o = J.ok();
                o.add("addresses", addresses(a));
                return o;
            }
        });
        server.method("customer.update_address", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return updateAddress(r);
            }
        });
        server.method("customer.delete_address", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return deleteAddress(r);
            }
        });
        server.method("site.register", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return registerDevice(r);
            }
        });
        server.method("site.register_push", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Store.Device d = device(r);
                d.pushToken = r.get("pushToken");
                return J.ok();
            }
        });
        server.method("customer.allocate_ab", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = optional(r);
                String who = a != null ? a.email : r.device();
                JsonObject o = J.ok();
                // The answer depends only on the caller and the campaign: the low bit of the
                // String hash of "who|campaign" picks "A" when even and "B" when odd, so repeated
                // calls give the same group. Signed-out callers are keyed by their device id.
                o.addProperty("ab", ((who + "|" + r.get("campaign_id")).hashCode() & 1) == 0 ? "A" : "B");
                return o;
            }
        });
        // One handler serves the three choice methods. For each parameter not starting with "_" it
        // stores the first value under r.method() + ":" + name, so customer.update_pcu_choice with
        // choice=1 stores "1" under "customer.update_pcu_choice:choice". A later call with the
        // same name overwrites the earlier value.
        ShopServer.Handler choice = new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                Account a = require(r);
                for (Map.Entry<String, java.util.List<String>> e : r.params.entrySet()) {
                    if (!e.getKey().startsWith("_") && !e.getValue().isEmpty()) {
                        a.pcuChoices.put(r.method() + ":" + e.getKey(), e.getValue().get(0));
                    }
                }
                return J.ok();
            }
        };
        server.method("customer.update_pcu_choice", choice);
        server.method("customer.update_pb_pcu_choice", choice);
        server.method("customer.update_pt_pcu_choice", choice);
        server.method("site.create_feedback", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                JsonObject f = new JsonObject();
                for (Map.Entry<String, java.util.List<String>> e : r.params.entrySet()) {
                    // Feedback needs no sign-in. Every parameter except the session key is kept as
                    // its first value, or "" when it has none; uploaded files are kept only as a
                    // count.
                    if (!e.getKey().equals("_sessionKey")) {
                        f.addProperty(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
                    }
                }
                f.addProperty("files", r.files.size());
                f.addProperty("date", J.dateTime(store.now()));
                store.s.feedback.add(f);
                JsonObject o = J.ok();
                o.addProperty("message", "Thank you, we received your message.");
                return o;
            }
        });
    }

    // ------------------------------------------------------------------ sessions

    /** The signed-in account; error 3 for a missing, unknown or expired session key. */
    Account require(Req r) throws ApiError {
        Account a = optional(r);
        if (a == null) {
            throw new ApiError(ApiError.SESSION, "Please sign in to continue.", "Sign in");
        }
        return a;
    }

    /** The signed-in account, null when no key was sent; error 3 for a stale key. */
    Account optional(Req r) throws ApiError {
        String key = r.sessionKey();
        if (key.isEmpty()) {
            return null;
        }
        Store.Session s = store.s.sessions.get(key);
        // The long literals make the product long: 30 days is 30 × 86,400,000 = 2,592,000,000 ms,
        // more than an int holds (2,147,483,647). With int arithmetic every value of 25 days or
        // more would wrap.
        long maxAge = config.integer("session_days", 30) * 24L * 3600L * 1000L;
        if (s != null && store.now() - s.created > maxAge) {
            store.s.sessions.remove(key);
            store.s.expiredSessions.put(key, s.email);
            s = null;
        }
        Account a = s == null ? null : store.account(s.email);
        if (a == null) {
            ApiError e = new ApiError(ApiError.SESSION, "Your session has expired. Please sign in again.", "Session expired");
            String email = store.s.expiredSessions.get(key);
            if (email != null) {
                e.with("email", email);
            }
            throw e;
        }
        return a;
    }

    /**
     * 16 random bytes give a 32-character hex key. A new sign-in adds a session and leaves the
     * account's older ones in place.
     */
    String newSession(Account a) {
        String key = randomHex(16);
        Store.Session s = new Store.Session();
        s.email = a.email;
        s.created = store.now();
        store.s.sessions.put(key, s);
        return key;
    }

    // ------------------------------------------------------------------ sign-in / sign-up

    private JsonObject create(Req r) throws ApiError {
        if (r.has("google_token") || r.has("facebook_id") || r.has("facebook_token")) {
            return socialSignIn(r);
        }
        // The email is trimmed and lowercased before every check, which matches the lowercase keys
        // newAccount stores. The checks run in order (format, existing account, password), so a
        // taken email is reported before a weak password.
        String email = r.get("email").trim().toLowerCase();
        String password = r.get("password");
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(ApiError.BAD_INPUT, "Please enter a valid email address.", "Create account");
        }
        if (store.account(email) != null) {
            throw new ApiError(ApiError.EMAIL_EXISTS, "An account with " + email
                    + " already exists. Would you like to sign in instead?", "Account exists");
        }
        checkPassword(password);
        // newAccount already puts the account in the store, so the password, invite bonus and
        // session that follow all apply to the stored object.
        Account a = newAccount(email, r.get("first_name"), r.get("last_name"));
        setPassword(a, password);
        JsonObject extra = applyInviteCode(a, r.get("invite_code"));
        String key = newSession(a);
        JsonObject o = acct(a, key);
        // Keys from the invite result are written over the account object, so its ref_invite_code
        // and invite messages win over same-named fields.
        copy(extra, o);
        return o;
    }

    private JsonObject login(Req r) throws ApiError {
        Account a = store.account(r.get("email"));
        // An unknown email, an account with no password (one made by social sign-in) and a wrong
        // password all give the same LOGIN_FAILED error.
        if (a == null || a.passwordHash == null || !a.passwordHash.equals(hash(a.passwordSalt, r.get("password")))) {
            throw new ApiError(ApiError.LOGIN_FAILED, "The email or password is not correct.", "Sign in failed");
        }
        return acct(a, newSession(a));
    }

    /**
     * Social sign-in comes as account.create with a provider token. Fields are read leniently
     * (the app shuffles them on some paths): the email is whichever field looks like one.
     */
    private JsonObject socialSignIn(Req r) throws ApiError {
        // The first of these fields, in this order, whose trimmed value looks like an email
        // becomes the account email; if none does, email stays null.
        String[] fields = {"email", "first_name", "last_name", "google_token", "facebook_id", "facebook_token"};
        String email = null;
        for (String f : fields) {
            String v = r.get(f).trim();
            if (EMAIL.matcher(v).matches()) {
                email = v.toLowerCase();
                break;
            }
        }
        String facebookId = r.get("facebook_id");
        String first = r.get("first_name").trim();
        String last = r.get("last_name").trim();
        // When first_name is longer than 40 characters but google_token is 40 or fewer, the given
        // name is taken from last_name and the family name from google_token.
        if (r.has("google_token") && first.length() > 40 && r.get("google_token").length() <= 40) {
            // Shuffled on one path: token, given name, email, family name.
            first = last;
            last = r.get("google_token").trim();
        }
        // When facebook_id is longer than 40 characters and first_name is all digits, the digits
        // become the id and last_name is split at its first space: "Ana Maria Lopez" gives first
        // "Ana" and last "Maria Lopez", while a name with no space gives an empty last name.
        if (facebookId.length() > 40 && first.matches("[0-9]+")) {
            // Shuffled on one path: provider user id, full name, email, token.
            facebookId = first;
            String full = last;
            int sp = full.indexOf(' ');
            first = sp < 0 ? full : full.substring(0, sp);
            last = sp < 0 ? "" : full.substring(sp + 1).trim();
        }
        // The account is found by email first. Only when that fails and a Facebook id was sent are
        // all accounts scanned for a stored facebook_id equal to it.
        Account a = email == null ? null : store.account(email);
        if (a == null && !facebookId.isEmpty()) {
            for (Account c : store.s.accounts.values()) {
                if (facebookId.equals(c.facebook_id)) {
                    a = c;
                    break;
                }
            }
        }
        JsonObject extra = new JsonObject();
        if (a == null) {
            // A new account can only be made with an email. plainName blanks name fields that
            // still hold an email or a token, and an invite code applies only on this new-account
            // path, so extra stays empty for returning users.
            if (email == null) {
                throw new ApiError(ApiError.NEED_EMAIL, "Please enter your email address to finish signing in.", "Email needed");
            }
            a = newAccount(email, plainName(first), plainName(last));
            a.email_verify_status = "";
            extra = applyInviteCode(a, r.get("invite_code"));
        }
        // The Facebook id is stored only when it does not look like an email, and it replaces any
        // earlier id. A non-empty Google token replaces the stored one on each sign-in.
        if (!facebookId.isEmpty() && !EMAIL.matcher(facebookId).matches()) {
            a.facebook_id = facebookId;
        }
        if (!r.get("google_token").isEmpty()) {
            a.google_token = r.get("google_token");
        }
        JsonObject o = acct(a, newSession(a));
        copy(extra, o);
        return o;
    }

    /** A name field that actually holds an email or a token is not a name. */
    private static String plainName(String s) {
        // The 40-character limit is applied to the untrimmed value, so a 41-character token
        // becomes "". Null also gives "".
        if (s == null || EMAIL.matcher(s.trim()).matches() || s.length() > 40) {
            return "";
        }
        return s.trim();
    }

    /**
     * Takes an existing session key from the "key" parameter and issues a fresh one for the same
     * account. The old key is not removed, so both stay in the sessions map.
     */
    private JsonObject generateSessionKey(Req r) throws ApiError {
        String key = r.get("key");
        Store.Session s = store.s.sessions.get(key);
        Account a = s == null ? null : store.account(s.email);
        if (a == null) {
            throw new ApiError(ApiError.LOGIN_FAILED, "We could not sign you in automatically.", "Sign in");
        }
        return acct(a, newSession(a));
    }

    private JsonObject forgotPassword(Req r) throws ApiError {
        Account a = store.account(r.get("email"));
        if (a == null) {
            throw new ApiError(ApiError.NOT_FOUND, "We found no account for " + r.get("email") + ".", "Reset password");
        }
        // Each request replaces any earlier reset token with 8 random bytes (16 hex characters).
        // The reply only reports that instructions were sent; this method does nothing else.
        a.resetToken = randomHex(8);
        JsonObject o = J.ok();
        o.addProperty("title", "Reset password");
        o.addProperty("message", "We sent instructions to reset your password to " + a.email + ".");
        return o;
    }

    /**
     * The steps run in order and a later failure does not undo an earlier one: a new password
     * saved here stays even if the new email is then rejected. The old password is checked only
     * when the account has one, so an account made by social sign-in can set its first password
     * without it.
     */
    private JsonObject changeInfo(Req r) throws ApiError {
        Account a = require(r);
        String newPassword = r.get("newPassword");
        if (!newPassword.isEmpty()) {
            if (a.passwordHash != null && !a.passwordHash.equals(hash(a.passwordSalt, r.get("oldPassword")))) {
                throw new ApiError(ApiError.LOGIN_FAILED, "Your current password is not correct.", "Change password");
            }
            checkPassword(newPassword);
            setPassword(a, newPassword);
        }
        String email = r.get("email").trim().toLowerCase();
        if (!email.isEmpty() && !email.equals(a.email)) {
            if (!EMAIL.matcher(email).matches()) {
                throw new ApiError(ApiError.BAD_INPUT, "Please enter a valid email address.", "Account");
            }
            if (store.account(email) != null) {
                throw new ApiError(ApiError.EMAIL_EXISTS, "An account with " + email + " already exists.", "Account");
            }
            // The account is keyed by email, and sessions, orders and uploads refer to it by
            // email. So the map entry is moved and each of those records is rewritten to the new
            // address; one left on the old address would no longer lead to this account.
            store.s.accounts.remove(a.email);
            String old = a.email;
            a.email = email;
            // A verification mail goes to the new address (the app then offers to resend it).
            a.email_verify_status = "email_verify_sent";
            store.s.accounts.put(email, a);
            for (Store.Session s : store.s.sessions.values()) {
                if (old.equals(s.email)) {
                    s.email = email;
                }
            }
            for (Store.Order o : store.s.orders.values()) {
                if (old.equals(o.email)) {
                    o.email = email;
                }
            }
            for (Store.Upload u : store.s.uploads.values()) {
                if (old.equals(u.email)) {
                    u.email = email;
                }
            }
        }
        // Names change only to non-empty values, but a phone parameter that is present replaces
        // the phone even when it is empty, which clears it.
        if (r.has("first_name") && !r.get("first_name").isEmpty()) {
            a.first_name = r.get("first_name");
        }
        if (r.has("last_name") && !r.get("last_name").isEmpty()) {
            a.last_name = r.get("last_name");
        }
        if (r.has("phone")) {
            a.phone = r.get("phone");
        }
        // An invite code can still be applied here, once per account, since applyInviteCode does
        // nothing after ref_invite_code is set.
        JsonObject extra = applyInviteCode(a, r.get("invite_code"));
        JsonObject o = acct(a, r.sessionKey());
        o.addProperty("title", "Account");
        o.addProperty("message", "Your account was updated.");
        copy(extra, o);
        return o;
    }

    /**
     * Puts the account in the store right away under the given email. It starts with
     * reprint_allowance (default 3) reprints and this month's monthly_free_prints (default 45).
     */
    private Account newAccount(String email, String first, String last) {
        Account a = new Account();
        a.email = email;
        a.first_name = first == null ? "" : first.trim();
        a.last_name = last == null ? "" : last.trim();
        a.date_created = J.dateTime(store.now());
        a.invite_code = uniqueInviteCode(a.first_name);
        a.remain_reprint_count = config.integer("reprint_allowance", 3);
        a.freeMonth = month();
        a.monthlyFreeLeft = config.integer("monthly_free_prints", 45);
        store.s.accounts.put(email, a);
        return a;
    }

    /**
     * The stem is the letters of the first name, uppercased and cut to 6, or "FRIEND" when none
     * are left; three digits from 100 to 999 are appended. "Jean-Luc" gives a stem of "JEANLU" and
     * a code such as "JEANLU417". The loop draws again while any account holds the code, comparing
     * without case.
     */
    private String uniqueInviteCode(String first) {
        String stem = first == null ? "" : first.replaceAll("[^A-Za-z]", "").toUpperCase();
        if (stem.length() > 6) {
            stem = stem.substring(0, 6);
        }
        if (stem.isEmpty()) {
            stem = "FRIEND";
        }
        while (true) {
            String code = stem + (100 + RANDOM.nextInt(900));
            boolean taken = false;
            for (Account c : store.s.accounts.values()) {
                if (code.equalsIgnoreCase(c.invite_code)) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return code;
            }
        }
    }

    /** A friend's invite code gives both sides free prints, once per account. */
    private JsonObject applyInviteCode(Account a, String code) throws ApiError {
        JsonObject extra = new JsonObject();
        if (code == null || code.trim().isEmpty() || a.ref_invite_code != null) {
            return extra;
        }
        Account inviter = null;
        for (Account c : store.s.accounts.values()) {
            if (code.trim().equalsIgnoreCase(c.invite_code)) {
                inviter = c;
                break;
            }
        }
        if (inviter == null || inviter == a) {
            return extra;
        }
        JsonObject bonus = config.section("invite_bonus");
        int mine = J.intv(bonus, "invitee", 10);
        int theirs = J.intv(bonus, "inviter", 10);
        a.ref_invite_code = inviter.invite_code;
        a.bonusFree += mine;
        addHistory(a, "REGISTRY", "", mine, "Joined with " + inviter.first_name + "'s invite code: " + mine + " free prints");
        inviter.bonusFree += theirs;
        inviter.invites++;
        addHistory(inviter, "INVITE", a.email, theirs, a.email + " joined with your code: " + theirs + " free prints");
        extra.addProperty("ref_invite_code", inviter.invite_code);
        extra.addProperty("invite_code_title", "Invite code applied");
        extra.addProperty("invite_code_message", "You and " + (inviter.first_name.isEmpty() ? "your friend" : inviter.first_name)
                + " each got " + mine + " free prints.");
        return extra;
    }

    private void checkPassword(String password) throws ApiError {
        JsonObject prefs = config.preferences();
        String msg = J.str(prefs, "passwordRequirementErrMsg");
        if (msg.isEmpty()) {
            msg = "Please choose a stronger password.";
        }
        // As the app's sign-up reads them: every required rule, and at least passwordRequirementMin rules, match.
        int matched = 0;
        JsonArray rules = J.arr(prefs, "passwordRequirement");
        for (JsonElement e : rules == null ? new JsonArray() : rules) {
            JsonObject rule = e.getAsJsonObject();
            if (password != null && password.matches(J.str(rule, "rule"))) {
                matched++;
            } else if ("YES".equalsIgnoreCase(J.str(rule, "required"))) {
                throw new ApiError(ApiError.BAD_INPUT, msg, "Password");
            }
        }
        if (password == null || matched < J.intv(prefs, "passwordRequirementMin", 4)) {
            throw new ApiError(ApiError.BAD_INPUT, msg, "Password");
        }
    }

    /**
     * Each new password gets a fresh 8-byte salt, so the same password stored twice gives
     * different hashes.
     */
    private void setPassword(Account a, String password) {
        a.passwordSalt = randomHex(8);
        a.passwordHash = hash(a.passwordSalt, password);
    }

    /**
     * SHA-256 over the UTF-8 bytes of "salt:password", with null parts taken as "", gives 64 hex
     * characters. login and changeInfo call this again with the stored salt and compare the
     * strings.
     */
    static String hash(String salt, String password) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] h = d.digest(((salt == null ? "" : salt) + ":" + (password == null ? "" : password)).getBytes(Req.UTF8));
            return hex(h);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Masking turns the signed byte into 0 to 255, so each byte becomes exactly two
            // lowercase digits: 10 gives "0a" and -1 gives "ff".
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    // ------------------------------------------------------------------ free prints

    private String month() {
        // A month key such as "yyyy-MM" from the store's clock, compared as a string; when it
        // changes, the monthly allowance is refilled.
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date(store.now()));
    }

    /** Free prints left: this month's allowance plus bonus prints (invites, shares, rewards). */
    int freeNum(Account a) {
        if (!month().equals(a.freeMonth)) {
            a.freeMonth = month();
            a.monthlyFreeLeft = config.integer("monthly_free_prints", 45);
        }
        return a.monthlyFreeLeft + a.bonusFree;
    }

    /** The allowance a visitor without an account would have. */
    int freeNumForGuest() {
        return config.integer("monthly_free_prints", 45);
    }

    /**
     * Free prints are taken from the month first, then from the bonus, never below zero. With 5
     * monthly and 10 bonus, using 8 leaves 0 monthly and 7 bonus. The printed count grows by the
     * full n.
     */
    void useFree(Account a, int n, String orderId) {
        if (n <= 0) {
            return;
        }
        freeNum(a);
        int fromMonth = Math.min(n, a.monthlyFreeLeft);
        a.monthlyFreeLeft -= fromMonth;
        a.bonusFree = Math.max(0, a.bonusFree - (n - fromMonth));
        a.free_photo_printed += n;
        addHistory(a, "USED", orderId, n, n + " free prints used on order " + orderId);
    }

    /**
     * Returned prints all go to bonusFree, not back to the month, so they survive the monthly
     * refill. After the example in useFree, giving back 8 leaves 0 monthly and 15 bonus.
     */
    void giveBackFree(Account a, int n, String orderId) {
        if (n <= 0) {
            return;
        }
        a.bonusFree += n;
        a.free_photo_printed = Math.max(0, a.free_photo_printed - n);
        addHistory(a, "REFUND", orderId, n, n + " free prints returned from cancelled order " + orderId);
    }

    void addHistory(Account a, String type, String target, int number, String description) {
        Store.History h = new Store.History();
        h.date = J.dateTime(store.now());
        h.type = type;
        h.target = target == null ? "" : target;
        h.number = String.valueOf(number);
        h.description = description;
        a.history.add(h);
    }

    // ------------------------------------------------------------------ the account object

    JsonObject acct(Account a, String sessionKey) {
        JsonObject o = J.ok();
        if (sessionKey != null && !sessionKey.isEmpty()) {
            o.addProperty("sessionKey", sessionKey);
        }
        o.addProperty("email", a.email);
        o.addProperty("first_name", a.first_name);
        o.addProperty("last_name", a.last_name);
        o.addProperty("freeNum", freeNum(a));
        o.addProperty("free_photo_printed", a.free_photo_printed);
        o.addProperty("share_earn_num", a.share_earn_num);
        o.addProperty("invite_code", a.invite_code);
        o.addProperty("ref_invite_code", a.ref_invite_code == null ? "" : a.ref_invite_code);
        o.addProperty("remain_reprint_count", a.remain_reprint_count);
        if (a.last_order_no != null) {
            o.addProperty("last_order_no", a.last_order_no);
        }
        o.addProperty("date_created", a.date_created);
        if (a.customer_avatar != null) {
            o.addProperty("customer_avatar", a.customer_avatar);
        }
        boolean stored = a.recharge_agreement_id != null && a.cc_last4 != null;
        o.addProperty("cc_num", stored ? "XXXX XXXX XXXX " + a.cc_last4 : "");
        o.addProperty("recharge_agreement_id", stored ? a.recharge_agreement_id : "");
        o.addProperty("remembered_for_user", a.remembered_for_user);
        if (a.elv != null) {
            o.add("elv", J.GSON.toJsonTree(a.elv));
        }
        o.addProperty("email_verify_status", a.email_verify_status == null ? "" : a.email_verify_status);
        o.addProperty("has_free_mug", config.flag("has_free_mug", false));
        o.addProperty("mydeals_drawer_enable", config.flag("mydeals_drawer_enable", false));
        o.addProperty("is_customer_pb", 0);
        o.addProperty("policy_accepted", true);
        o.addProperty("holiday_card_enable", config.integer("holiday_card_enable", 1));
        JsonObject ab = J.obj(config.preferences(), "ab_test");
        o.add("ab_test", ab == null ? new JsonObject() : ab);
        o.add("addresses", addresses(a));
        o.add("defaultValues", defaultValues(a));
        return o;
    }

    JsonArray addresses(Account a) {
        JsonArray list = new JsonArray();
        for (Store.Address ad : a.addresses) {
            // Fields missing from the serialized object, such as a state left null, are added as
            // "", so every String field of Store.Address is in the reply. Fields of other types
            // are not filled in.
            JsonObject o = J.GSON.toJsonTree(ad).getAsJsonObject();
            // A text field the address has not (no state from the ES forms) is answered empty, as the shop does.
            for (java.lang.reflect.Field f : Store.Address.class.getDeclaredFields()) {
                if (f.getType() == String.class && !o.has(f.getName())) {
                    o.addProperty(f.getName(), "");
                }
            }
            list.add(o);
        }
        return list;
    }

    /**
     * Uses the default address; an account with none gets its own names and empty address fields.
     * The phone falls back to the account phone when the address has none.
     */
    private JsonObject defaultValues(Account a) {
        Store.Address d = defaultAddress(a);
        JsonObject v = new JsonObject();
        v.addProperty("defaultName", d == null ? a.first_name : nz(d.first_name));
        v.addProperty("defaultLastName", d == null ? a.last_name : nz(d.last_name));
        v.addProperty("defaultAddress1", d == null ? "" : nz(d.addr1));
        v.addProperty("defaultAddress2", d == null ? "" : nz(d.addr2));
        v.addProperty("defaultCity", d == null ? "" : nz(d.city));
        v.addProperty("defaultCounty", d == null ? "" : nz(d.county));
        v.addProperty("defaultState", d == null ? "" : nz(d.state));
        v.addProperty("defaultZip", d == null ? "" : nz(d.zip));
        v.addProperty("defaultPhone", d == null || nz(d.phone).isEmpty() ? nz(a.phone) : d.phone);
        // "0": not known yet (the app then asks how the customer heard of the shop).
        v.addProperty("defaultReferId", d == null || nz(d.referredFromId).isEmpty() ? "0" : d.referredFromId);
        return v;
    }

    /**
     * The first address marked "1" wins. Failing that, the one with the highest last_used wins,
     * with the earlier one kept on a tie. An empty book gives null.
     */
    Store.Address defaultAddress(Account a) {
        Store.Address best = null;
        for (Store.Address ad : a.addresses) {
            if ("1".equals(ad.is_default)) {
                return ad;
            }
            if (best == null || ad.last_used > best.last_used) {
                best = ad;
            }
        }
        return best;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Same-named keys in the target are overwritten.
     */
    private static void copy(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            to.add(e.getKey(), e.getValue());
        }
    }

    // ------------------------------------------------------------------ addresses

    private JsonObject updateAddress(Req r) throws ApiError {
        Account a = require(r);
        String id = r.get("id");
        Store.Address ad = null;
        if (!id.isEmpty()) {
            ad = findAddress(a, id);
            if (ad == null) {
                throw new ApiError(ApiError.NOT_FOUND, "This address no longer exists.", "Address");
            }
        }
        Store.Address in = new Store.Address();
        in.first_name = r.get("first_name").trim();
        in.last_name = r.get("last_name").trim();
        in.via = r.has("via") ? r.get("via").trim() : null;
        in.numero_civico = r.has("numero_civico") ? r.get("numero_civico").trim() : null;
        in.addr1 = r.get("addr1").trim();
        if (in.addr1.isEmpty() && in.via != null && !in.via.isEmpty()) {
            // Italian forms send the street in parts: via "Via Roma" with numero_civico "12" gives
            // addr1 "Via Roma 12".
            in.addr1 = (in.via + " " + nz(in.numero_civico)).trim();
        }
        in.addr2 = r.get("addr2").trim();
        in.city = r.get("city").trim();
        in.county = r.has("county") ? r.get("county").trim() : null;
        in.state = r.has("state") ? r.get("state").trim() : null;
        in.zip = r.get("zip").trim();
        in.phone = r.has("phone") ? r.get("phone").trim() : null;
        in.referredFromId = r.has("referredFromId") ? r.get("referredFromId") : null;
        in.referredFromOtherText = r.has("referredFromOtherText") ? r.get("referredFromOtherText") : null;
        checkAddress(in.first_name, in.last_name, in.addr1, in.city, in.zip);
        if (ad == null) {
            ad = in;
            // Ids come from a per-account counter that only grows, so an id is not reused after a
            // delete. A new address becomes the default only when the book was empty.
            ad.id = String.valueOf(a.nextAddressId++);
            ad.is_default = a.addresses.isEmpty() ? "1" : "0";
            a.addresses.add(ad);
        } else {
            // An edit replaces the whole entry but keeps its id, default flag and last_used, so
            // editing does not change which address is the default.
            in.id = ad.id;
            in.is_default = ad.is_default;
            in.last_used = ad.last_used;
            a.addresses.set(a.addresses.indexOf(ad), in);
            ad = in;
        }
        JsonObject o = J.ok();
        o.addProperty("message", "Your address was saved.");
        o.add("addresses", addresses(a));
        o.addProperty("updatedID", ad.id);
        return o;
    }

    void checkAddress(String first, String last, String addr1, String city, String zip) throws ApiError {
        if (nz(first).trim().isEmpty() || nz(last).trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_INPUT, "Please enter the first and last name.", "Address");
        }
        // Once these checks pass, zip is known to be non-null, so zip.trim() below is reached only
        // with a value. Blocked postal codes are compared to the trimmed zip without case.
        if (nz(addr1).trim().isEmpty() || nz(city).trim().isEmpty() || nz(zip).trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_INPUT, "Please enter the street, city and postal code.", "Address");
        }
        JsonArray blocked = J.arr(config.preferences(), "blockZips");
        if (blocked != null) {
            for (JsonElement e : blocked) {
                if (e.getAsString().equalsIgnoreCase(zip.trim())) {
                    throw new ApiError(ApiError.BAD_INPUT, "We cannot ship to the postal code " + zip + ".", "Address");
                }
            }
        }
    }

    private JsonObject deleteAddress(Req r) throws ApiError {
        Account a = require(r);
        Store.Address ad = findAddress(a, r.get("id"));
        if (ad == null) {
            throw new ApiError(ApiError.NOT_FOUND, "This address no longer exists.", "Address");
        }
        a.addresses.remove(ad);
        // When the default is deleted, the first remaining address becomes the default; an empty
        // book is left with none.
        if ("1".equals(ad.is_default) && !a.addresses.isEmpty()) {
            a.addresses.get(0).is_default = "1";
        }
        JsonObject o = J.ok();
        o.add("addresses", addresses(a));
        return o;
    }

    Store.Address findAddress(Account a, String id) {
        for (Store.Address ad : a.addresses) {
            if (ad.id.equals(id)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * The address book entry for a cart's ShippingAddress (firstName, lastName, address1, ...),
     * added to the book when the account has no such address yet.
     */
    Store.Address addressFromCart(Account a, JsonObject ship) throws ApiError {
        String first = J.str(ship, "firstName");
        String last = J.str(ship, "lastName");
        String addr1 = J.str(ship, "address1");
        if (addr1.isEmpty() && !J.str(ship, "via").isEmpty()) {
            addr1 = (J.str(ship, "via") + " " + J.str(ship, "numero_civico")).trim();
        }
        String city = J.str(ship, "city");
        String zip = J.str(ship, "zipCode");
        checkAddress(first, last, addr1, city, zip);
        // An entry matches when first name, last name, addr1 and zip are equal without case. A
        // match only has last_used refreshed; its other fields stay as they were.
        for (Store.Address ad : a.addresses) {
            if (first.equalsIgnoreCase(nz(ad.first_name)) && last.equalsIgnoreCase(nz(ad.last_name))
                    && addr1.equalsIgnoreCase(nz(ad.addr1)) && zip.equalsIgnoreCase(nz(ad.zip))) {
                // last_used is kept in seconds (now / 1000), and defaultAddress uses it to pick
                // the most recent address when none is marked default.
                ad.last_used = store.now() / 1000L;
                return ad;
            }
        }
        Store.Address ad = new Store.Address();
        ad.id = String.valueOf(a.nextAddressId++);
        ad.first_name = first;
        ad.last_name = last;
        ad.addr1 = addr1;
        ad.addr2 = J.str(ship, "address2");
        ad.via = ship.has("via") ? J.str(ship, "via") : null;
        ad.numero_civico = ship.has("numero_civico") ? J.str(ship, "numero_civico") : null;
        ad.city = city;
        ad.county = ship.has("county") ? J.str(ship, "county") : null;
        ad.state = ship.has("state") ? J.str(ship, "state") : null;
        ad.zip = zip;
        ad.phone = ship.has("phone") ? J.str(ship, "phone") : null;
        ad.referredFromId = ship.has("referredFromId") ? J.str(ship, "referredFromId") : null;
        ad.referredFromOtherText = ship.has("referredFromOtherText") ? J.str(ship, "referredFromOtherText") : null;
        ad.is_default = a.addresses.isEmpty() ? "1" : "0";
        ad.last_used = store.now() / 1000L;
        a.addresses.add(ad);
        return ad;
    }

    // ------------------------------------------------------------------ devices and promo overlay

    Store.Device device(Req r) {
        // Calls without a device id all share the record "unknown". Each call creates the record
        // if needed and refreshes app and lastSeen.
        String id = r.device().isEmpty() ? "unknown" : r.device();
        Store.Device d = store.s.devices.get(id);
        if (d == null) {
            d = new Store.Device();
            d.id = id;
            d.firstSeen = J.dateTime(store.now());
            store.s.devices.put(id, d);
        }
        d.app = r.get("_app");
        d.lastSeen = J.dateTime(store.now());
        return d;
    }

    private JsonObject registerDevice(Req r) throws ApiError {
        Account a = optional(r);
        Store.Device d = device(r);
        d.launches++;
        if (r.has("push_notif_onoff")) {
            d.push = r.get("push_notif_onoff");
        }
        boolean firstLaunch = "1".equals(r.get("first_launch"));
        // A caller counts as a new customer when not signed in or when the account has no last
        // order. An overlay named by customer_code replaces the new or returning default, and only
        // one with a non-empty promo fills promo_overlay_info; otherwise it is an empty object.
        boolean newCustomer = a == null || a.last_order_no == null;
        JsonObject overlays = config.section("promo_overlay");
        JsonObject def = J.obj(overlays, newCustomer ? "new_customer" : "return_customer");
        String campaign = r.get("customer_code");
        if (!campaign.isEmpty() && J.obj(overlays, campaign) != null) {
            def = J.obj(overlays, campaign);
        }
        JsonObject info = new JsonObject();
        if (def != null && !J.str(def, "promo").isEmpty()) {
            long now = store.now();
            String code = J.str(def, "promo");
            info.addProperty("promo", code);
            String page = J.str(def, "page").isEmpty() ? "promo_overlay.php" : J.str(def, "page");
            info.addProperty("url", r.base() + "/services/inapp/" + page + "?promo=" + code);
            // The window starts an hour back, so it is already open when the app reads it, and
            // ends valid_days later: the default of 7 is 7 × 86,400,000 = 604,800,000 ms ahead.
            info.addProperty("start", J.dateTime(now - 3600L * 1000L));
            info.addProperty("end", J.dateTime(now + J.intv(def, "valid_days", 7) * 24L * 3600L * 1000L));
            info.addProperty("valid_window", J.intv(def, "valid_window", 0));
            info.addProperty("first_launch", firstLaunch ? 1 : 0);
            info.addProperty("new_customer", newCustomer ? 1 : 0);
            if (!J.str(def, "reset_code").isEmpty()) {
                info.addProperty("reset_code", J.str(def, "reset_code"));
            }
            if (!J.str(def, "to_deeplink").isEmpty()) {
                info.addProperty("to_deeplink", J.str(def, "to_deeplink"));
            }
            if (!J.str(def, "show_in_drawer").isEmpty()) {
                info.addProperty("show_in_drawer", J.str(def, "show_in_drawer"));
            }
        }
        JsonObject o = J.ok();
        o.add("promo_overlay_info", info);
        o.addProperty("ts", store.now() / 1000L);
        if (d.lastPush != null) {
            // deepCopy gives the reply its own object, so changes to the reply leave the stored
            // lastPush unchanged.
            o.add("last_push", d.lastPush.deepCopy());
        }
        return o;
    }
}
